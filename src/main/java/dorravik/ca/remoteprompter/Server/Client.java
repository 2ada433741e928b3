/*
 * Sends this app's state to the app server as an HTTP GET to the ping page, with sync, group and
 * each given entity's key and value as query parameters, and can also POST the queue_aligned
 * entity as multipart form data. Each request runs on its own new thread, and its whole response
 * text (or null when an IOException occurs) goes to Dispatcher.parseResponseFromAppServer, which
 * updates App.con and the sync entity. The public ping methods route through App.ss.client()
 * rather than calling this instance directly.
 */
package dorravik.ca.remoteprompter.Server;

import android.util.Log;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.ST;
import dorravik.ca.remoteprompter.Store.Entity;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class Client {

    /**
     * Appended to the address that ST.ipAsHttp builds from the remote_ip entity.
     */
    static final String PING_PAGE_NAME = "/ping.html";

    /* pings the app server, optionally sending all transient entities with the aligned queue */
    public void sendConnectionPing(boolean sendAllTransient) {
        // Only this path sends the transient entities, and only this path attaches the
        // queue_aligned POST body.
        if (sendAllTransient) {
            App.ss.client().sendValues(App.ss.getTransientEntities(), true);
        } else {
            // With null entities the URL carries only sync and group, so it acts as a bare ping.
            App.ss.client().sendValues(null, false);
        }
    }

    public void sendDisconnectPing() {
        /* send the "disconnect" entity */
        Entity[] entities = {App.ss.getEntity("disconnect")};
        App.ss.client().sendValues(entities, false);
    }

    /**
     * Synchronized only while the URL is built; requests run on separate threads afterwards and
     * may overlap. A true wait adds the POST body but does not block the caller.
     */
    synchronized void sendValues(final Entity[] entities, final boolean wait) {

        if (App.finishing) return;

        /* build the request url */
        final StringBuilder sb = new StringBuilder();
        sb.append(ST.ipAsHttp(App.ss.getEntity("remote_ip").stringValue()));
        sb.append(PING_PAGE_NAME);

        sb.append("?");
        sb.append("sync").append("=").append(App.ss.getEntity("sync").stringValue());

        sb.append("&");
        sb.append("group").append("=").append(ST.stringUrlEncode(App.ss.getEntity("group").stringValue()));

        // Example: one entity disconnect with value x gives
        // ...ping.html?sync=S&group=G&disconnect=x; group and entity values are URL-encoded, sync
        // is not.
        if (entities != null) {
            for (Entity entity : entities) {
                sb.append("&");
                sb.append(entity.key).append("=").append(ST.stringUrlEncode(entity.stringValue()));
            }
        }


        /* http request process should not be called from UI thread */
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {

                    URL url = new URL(sb.toString());

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10000);    // timeout after 10 sec

                    if (wait) {
                        // Must come before getInputStream, which sends the request; after that,
                        // setting the method or writing output is not allowed.
                        addQueueToUrlConnection(connection);
                    }

                    InputStream in = new BufferedInputStream(connection.getInputStream());

                    // The \A delimiter makes the whole body one token, so the parser is called
                    // once, or not at all for an empty body.
                    Scanner s = new Scanner(in).useDelimiter("\\A");
                    while (s.hasNext()) {

                        Dispatcher.parseResponseFromAppServer(s.next());

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Null tells the dispatcher the request failed, which drops a client or
                    // connecting state back to NONE.
                    Dispatcher.parseResponseFromAppServer(null);     // clear Gui on disconnection

                } finally {

                    if (connection != null) connection.disconnect();

                }
            }
        }).start();

        // Runs right after the thread starts, so it logs before the request finishes.
        Log.d("Client", "sendValues queue=" + wait+ " v->" + sb.toString());
    }

    private void addQueueToUrlConnection(HttpURLConnection connection) throws IOException {

        final String boundary = "*********";

        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));

        w.write("--" + boundary + "\r\n");
        w.write("Content-Disposition: form-data; name='" + "queue_aligned" + "'\r\n");
        w.write("Content-Type: text/plain; charset=UTF-8\r\n");
        w.write("\r\n");
        // queue_aligned is read when the background thread runs, not when sendValues was called.
        w.write(App.ss.getEntity("queue_aligned").stringValue() + "\r\n");
        w.write("\r\n");
        w.write("--" + boundary + "--\r\n");
        w.flush();
        // Closing the writer ends the request body; the caller then reads the response.
        w.close();

    }

}
