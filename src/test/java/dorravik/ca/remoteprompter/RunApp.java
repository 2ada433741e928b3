package dorravik.ca.remoteprompter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import dorravik.ca.remoteprompter.Prompter.PrompterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, with Robolectric as its host: `mvn -B test -Dtest=RunApp`.
 * Settings (-D): run.ip and run.netmask, the wifi address WifiManager reports (default 127.0.0.1
 * and 255.0.0.0; an empty run.ip means no wifi); run.seconds, how long the app runs (default 120);
 * run.taps, what a user's finger and keyboard do meanwhile, separated by commas: SECONDS:VIEW_ID
 * clicks a view, SECONDS:VIEW_ID+LINES clicks a button that opens the spinner and drags it LINES on
 * (-LINES back) before choosing, SECONDS:key=CODE presses a key (e.g. 5:connect_button,6:cf_g1+-13,
 * 7:ca_auto_btn,20:key=62); run.png, the screen shot written at the end (default
 * target/screen.png). The screen turns to the side the prompter asks for, as a phone does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-hdpi", shadows = AppTestBase.ShadowToastWithView.class)
public class RunApp {

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private Bitmap screen;

    @Test
    public void run() throws Exception {
        AppTestBase.setWifi(System.getProperty("run.ip", "127.0.0.1"), System.getProperty("run.netmask", "255.0.0.0"));
        screens.add(Robolectric.buildActivity(PrompterActivity.class).setup());
        long start = System.currentTimeMillis();
        long end = start + 1000L * Long.parseLong(System.getProperty("run.seconds", "120"));
        List<String> taps = new ArrayList<>();
        for (String tap : System.getProperty("run.taps", "").split(","))
            if (!tap.isEmpty()) taps.add(tap);
        System.out.println("RunApp: the prompter is up, browse http://" + App.ss.getEntity("ip").stringValue() + ":8080/");
        App.CON con = App.con;
        while (System.currentTimeMillis() < end) {
            AppTestBase.run(20);
            followScreens();
            turn();
            draw();
            if (App.con != con)
                System.out.println("RunApp: con=" + (con = App.con) + " at " + new java.util.Date());
            if (!taps.isEmpty() && System.currentTimeMillis() - start >= 1000 * Long.parseLong(taps.get(0).split(":")[0]))
                tap(taps.remove(0).split(":")[1]);
        }
        try (FileOutputStream out = new FileOutputStream(System.getProperty("run.png", "target/screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("RunApp: screen shot " + System.getProperty("run.png", "target/screen.png"));
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).get().finish();     // as the back key does
            screens.get(i).pause().stop().destroy();
        }
        System.out.println("RunApp: stopped at " + new java.util.Date() + ", con=" + App.con);
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /* opens the screen an activity started, and closes one that finished */
    private void followScreens() throws ClassNotFoundException {
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next != null) {
            screens.get(screens.size() - 1).pause();
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(cls, next).setup());
            System.out.println("RunApp: opened " + cls.getSimpleName());
        } else if (top().isFinishing() && screens.size() > 1) {
            screens.remove(screens.size() - 1).pause().stop().destroy();
            screens.get(screens.size() - 1).resume();
            System.out.println("RunApp: back to " + top().getClass().getSimpleName());
        }
    }

    /* turns the screen to the side the prompter asks for, and Android recreates each open screen */
    private void turn() {
        int asked = screens.get(0).get().getRequestedOrientation();
        boolean land = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        if (land == (top().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
            return;
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        for (ActivityController<? extends Activity> controller : screens)
            controller.configurationChange().visible();
        screen = null;
        System.out.println("RunApp: turned to " + (land ? "landscape" : "portrait"));
    }

    private void tap(String what) throws InterruptedException {
        if (what.startsWith("key=")) {
            int code = Integer.parseInt(what.substring(4));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (what.contains("+")) {
            String[] spin = what.split("\\+");
            AppTestBase.spin(top(), top().getResources().getIdentifier(spin[0], "id", top().getPackageName()), Integer.parseInt(spin[1]));
        } else {
            View v = top().findViewById(top().getResources().getIdentifier(what, "id", top().getPackageName()));
            v.performClick();
        }
        System.out.println("RunApp: " + what + " on " + top().getClass().getSimpleName() + ", con=" + App.con);
    }

    /* draws each open screen over the one below it, as the translucent menus show, as a display would */
    private void draw() {
        View root = screens.get(0).get().getWindow().getDecorView();
        if (screen == null)
            screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        for (ActivityController<? extends Activity> controller : screens)
            controller.get().getWindow().getDecorView().draw(canvas);
    }
}
