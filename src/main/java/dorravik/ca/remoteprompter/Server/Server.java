/*
 * Runs an HTTP server on port 8080 that serves the web remote's pages, cached images and the
 * phone-to-phone ping endpoint. serve routes each request by URI. Most page routes first pass
 * through getErrorResponse, which admits a request when the stored group is "NONE", when it comes
 * from the remembered good_ip, or when its "group" parameter matches; a match also records the
 * caller's IP. Accepted requests are handed to App.ss.dispatch() before the reply is built from
 * the PageBuilder made in the constructor.
 */
package dorravik.ca.remoteprompter.Server;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.ST;
import dorravik.ca.remoteprompter.Store.Entity;

import java.io.FileInputStream;
import java.io.IOException;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

public class Server extends NanoHTTPD {

    public static final boolean WEB_DEBUG = false;

    private final Context context;
    public long timeout;
    private PageBuilder pageBuilder;


    static final String URL_VAL_CLEAR_SLOT = "url-clear-slot";
    static final String URL_VAL_SLOT = "url-select-slot";
    static final String URL_VAL_SET_DEFAULTS = "url-reset-defaults";
    static final String WRONG_GROUP_TAG = "<wrongGroup>";

    public Server(Context context) throws IOException {
        super(8080);
        this.context = context.getApplicationContext();
        pageBuilder = new PageBuilder(context);   // built before the first request can arrive

        start(5000, false); // 5 s socket read timeout, not a daemon thread
    }


    @Override
    public Response serve(IHTTPSession session) {
        Log.d("Server", " uri request" + session.getUri());

        // Images come from the app's private files: substring(1) drops the leading slash, so
        // "/logo.png" opens "logo.png"; any IOException, including a missing file, gives an empty
        // 404.
        if (session.getUri().endsWith(".png") || session.getUri().endsWith(".ico")) {
            try {
                FileInputStream fis = context.openFileInput(session.getUri().substring(1));
                return persist(Response.newFixedLengthResponse(Status.OK, "image", fis, fis.available()));
            } catch (IOException e) {
                return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", null, 0);
            }

        }
        switch (session.getUri()) {
            case "/addText.html":
                if (getErrorResponse(session) != null)
                    return getErrorResponse(session);
                String index = session.getParms().get(URL_VAL_SLOT);
                // A missing slot parameter becomes the text "null" through String.valueOf and is
                // HTML-encoded before it goes into the dialog.
                return Response.newFixedLengthResponse(pageBuilder.getSelectTextDialog(TextUtils.htmlEncode(String.valueOf(index))));

            case "/resetSlot.html":
                if (getErrorResponse(session) != null)
                    return getErrorResponse(session);
                String slotIndex = session.getParms().get(URL_VAL_SLOT);
                // The confirm button's query is built as "url-clear-slot=<slot>", so a later
                // request carrying that parameter reaches the dispatcher through the default
                // route.
                return Response.newFixedLengthResponse(pageBuilder.getConfirmDialog("Clear text from this slot?", URL_VAL_CLEAR_SLOT + "=" + ST.stringUrlEncode(String.valueOf(slotIndex))));

            case "/resetDefaults.html":
                if (getErrorResponse(session) != null)
                    return getErrorResponse(session);
                return Response.newFixedLengthResponse(pageBuilder.getConfirmDialog("Set all values to default?", URL_VAL_SET_DEFAULTS));

            case "/style.css":
                return Response.newFixedLengthResponse(pageBuilder.getCss());

            case "/noScript.html":
                return Response.newFixedLengthResponse(pageBuilder.getFile("noScript.html"));

            case "/login.html":
                return Response.newFixedLengthResponse(pageBuilder.getFile("dialogGroup.html"));

            // The ping route checks only the group parameter, not the remembered IP, and answers a
            // mismatch with WRONG_GROUP_TAG instead of a dialog page so the other phone can tell
            // it was refused.
            case Client.PING_PAGE_NAME:
                if (!groupIsCorrect(session))
                    return Response.newFixedLengthResponse(WRONG_GROUP_TAG);

                App.ss.dispatch().parseAppServerPacketRx(session);
                // The reply is the live sync string built by EntitySync.stringValue, so each ping
                // returns this phone's current position.
                return Response.newFixedLengthResponse(App.ss.getEntity("sync").stringValue());

            default:
                if (getErrorResponse(session) != null)
                    return getErrorResponse(session);

                // Any unmatched URI, including "/", is treated as a web-remote command and
                // answered with the refreshed index page.
                App.ss.dispatch().parseWebServerPacketRx(session);
                return Response.newFixedLengthResponse(pageBuilder.getIndexPage());
        }

    }

    /**
     * Returns null when the request may proceed, otherwise the dialog page to show instead. The
     * checks run in order: server mode always refuses the web pages, then an open group, then a
     * known IP, then the group parameter.
     */
    private Response getErrorResponse(IHTTPSession session) {
        if (App.con == App.CON.SERVER) {
            return Response.newFixedLengthResponse(pageBuilder.getFile("dialogForbidden.html"));
        }

        if (App.ss.getEntity("group").stringValue().equals("NONE"))
            return null;

        Entity good = App.ss.getEntity("good_ip");
        if (session.getRemoteIpAddress().equals(good.stringValue())) {
            return null;
        }

        if (groupIsCorrect(session)) {
            // Remembering the IP lets later requests from the same browser pass without sending
            // the group again.
            good.set(session.getRemoteIpAddress());
            return null;
        }

        return Response.newFixedLengthResponse(pageBuilder.getFile("dialogGroup.html"));

    }

    /**
     * The parameter is upper-cased but the stored name is not, so "abc" matches a stored "ABC"
     * while a stored "abc" would never match; a missing parameter fails unless the group is
     * "NONE".
     */
    private boolean groupIsCorrect(IHTTPSession s) {
        String grp = s.getParms().get("group");
        if (grp != null)
            grp = grp.toUpperCase();
        String g = App.ss.getEntity("group").stringValue();

        if (!g.equals("NONE"))
            return g.equals(grp);
        else
            return true;
    }

    /**
     * return the web page with the cache instructions added to it
     */
    private Response persist(Response res) {
        // 86400 seconds lets browsers reuse an image for one day.
        res.addHeader("Cache-Control", "public, max-age=86400");
        return res;
    }


}
