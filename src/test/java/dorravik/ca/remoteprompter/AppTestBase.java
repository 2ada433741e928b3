/*
 * Helpers shared by the Robolectric tests, which act as the device and the user around the real
 * App. setWifi decides the address and netmask that BaseActivity reads. run lets real time pass
 * while the main looper is drained, so the app's own ping and frame threads get to act. http talks
 * to the app's web server, and spin works the spinner through real touch events. start keeps every
 * activity controller so that finishApp can take them down after each test and then stop the app's
 * threads and close its server.
 */
package dorravik.ca.remoteprompter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dorravik.ca.remoteprompter.CustomControls.CirSpinner;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers that do the host's part: the address WifiManager reports, creating activities, and
 * running the main looper while the app's own threads run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Held in start order; finishApp destroys them newest first, as closing the screens one by one
     * would.
     */
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    /** The address and netmask WifiManager reports; an empty ip means no wifi. */
    public static void setWifi(String ip, String netmask) throws Exception {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        DhcpInfo dhcp = new DhcpInfo();
        // With an empty ip both objects keep a zero address, which BaseActivity.updateIp turns
        // into an empty "ip".
        if (!ip.isEmpty()) {
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
            dhcp.ipAddress = info.getIpAddress();
            dhcp.netmask = Integer.reverseBytes(ByteBuffer.wrap(InetAddress.getByName(netmask).getAddress()).getInt());
        }
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    /** Runs the main looper for about ms milliseconds of real time. */
    public static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // idleFor moves the looper's clock on by 10 ms and runs the tasks that fall due. The
            // real sleep gives the app's threads, which pace themselves by the wall clock, the
            // same time to run, so handler delays and thread sleeps stay roughly in step.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** A request to the app's own web server; with a part, its content is posted as a file. */
    public static String http(String path, String part, String content) throws Exception {
        // Fixed to the loopback address and port 8080, where the app's web server listens in these
        // tests.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        if (part != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
            try (OutputStream out = c.getOutputStream()) {
                // A multipart body with a single file part whose field name is part, closed by the
                // final boundary line.
                out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"a.txt\"\r\n"
                        + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        // The "\A" delimiter matches only the start of the input, so the whole response comes back
        // as one token; an empty body gives "".
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Clicks a button that opens the spinner, drags the spinner lines on (back, if negative), and chooses. */
    public static void spin(Activity activity, int button, int lines) throws InterruptedException {
        View btn = activity.findViewById(button);
        btn.performClick();
        run(100);
        CirSpinner spinner = activity.findViewById(R.id.spinner);
        spinner.draw(new Canvas(Bitmap.createBitmap(spinner.getWidth(), spinner.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] xy = new int[2];
        btn.getLocationOnScreen(xy);
        float x = xy[0] + btn.getWidth() / 2f, y = xy[1] + btn.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - lines * btn.getWidth() / 2f, 0));
        // The second press, on the spinner's rightmost column at the button's height, is the touch
        // that chooses the value.
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, spinner.getWidth() - 1, y, 0));
    }

    protected <T extends Activity> T start(Class<T> cls) {
        // setup() takes the activity through create, start and resume, so its ping thread is
        // already running when the test begins.
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Android's makeText gives a text toast its view, which ST.bigToast enlarges; Robolectric's gives none. */
    @Implements(Toast.class)
    public static class ShadowToastWithView extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            LinearLayout view = new LinearLayout(context);
            view.addView(new TextView(context));
            // A LinearLayout holding a TextView is enough for ST.bigToast to enlarge the text.
            toast.setView(view);
            return toast;
        }
    }

    @After
    public void finishApp() {
        // Pausing each activity stops its ping thread, and destroying it stops the frame thread.
        // The flag then ends any loop still running, and finish closes the web server and the UDP
        // listener, as PrompterActivity does when the app closes.
        for (int i = controllers.size() - 1; i >= 0; i--)
            controllers.get(i).pause().stop().destroy();
        App.finishing = true;
        App.ss.finish();
    }
}
