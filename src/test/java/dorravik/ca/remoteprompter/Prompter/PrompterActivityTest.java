package dorravik.ca.remoteprompter.Prompter;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.AppTestBase;
import dorravik.ca.remoteprompter.CustomControls.CirButton;
import dorravik.ca.remoteprompter.CustomControls.CirButton.ANIM;
import dorravik.ca.remoteprompter.CustomControls.CirButton.CIR;
import dorravik.ca.remoteprompter.MenuActivities.AddTextActivity;
import dorravik.ca.remoteprompter.R;
import dorravik.ca.remoteprompter.Server.Dispatcher.SRC;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrompterActivityTest extends AppTestBase {

    private PrompterActivity activity;
    private PrompterView pv;

    @Before
    public void startApp() throws Exception {
        // Wifi is set before start, so the first updateIp already finds an address; run(300)
        // covers at least one ping.
        setWifi("127.0.0.1", "255.0.0.0");
        activity = start(PrompterActivity.class);
        pv = activity.findViewById(R.id.prompter_view);
        run(300);
    }

    /** The lines PrompterView draws in one frame. */
    public static List<String> drawnLines(PrompterView pv) {
        final List<String> lines = new ArrayList<>();
        pv.draw(new Canvas(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                lines.add(text);
            }
        });
        return lines;
    }

    private void selectSlot1() throws InterruptedException {
        // The dispatcher applies the selection on a later frame, and 400 ms leaves time for that
        // and for aligning the text.
        App.ss.dispatch().setValue("select_slot", "slot_1", SRC.UI);
        run(400);
    }

    private void key(int code) throws InterruptedException {
        // Reaches onKeyDown and its KEY_ACTIONS lookup, like a real keyboard.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        run(200);
    }

    /**
     * A 40 ms gesture: dx 300 works out to about 7500 px/s, far over the fling threshold, and the
     * larger axis decides its kind.
     */
    private void swipe(float dx, float dy) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float x = pv.getWidth() / 2f, y = pv.getHeight() / 2f;
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        run(200);
    }

    @Test
    public void introShowsTheBrowserAddressOrNoWifiWhileNoSlotIsSelected() throws Exception {
        assertTrue(App.pl.isNoText());
        assertTrue(drawnLines(pv).contains("http://127.0.0.1:8080"));

        // Without wifi the next ping empties "ip", and the intro shows its no wifi line instead of
        // the address.
        setWifi("", "");
        run(400);
        assertTrue(drawnLines(pv).contains(activity.getString(R.string.pv_4)));
    }

    @Test
    public void introLinesAreClearOfTheButtonsInBothOrientations() throws Exception {
        for (String orientation : new String[]{"+port", "+land"}) {
            RuntimeEnvironment.setQualifiers(orientation);
            // Recreates the activity as a turn would. onDestroy then sees isFinishing false and
            // leaves the app running, and the new instance is picked up below.
            controllers.get(0).configurationChange().visible();   // as Android does when the screen turns
            activity = (PrompterActivity) controllers.get(0).get();
            pv = activity.findViewById(R.id.prompter_view);
            run(300);
            final List<RectF> lines = new ArrayList<>();
            pv.draw(new Canvas(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    Paint.FontMetrics m = paint.getFontMetrics();
                    RectF bounds = new RectF(x, y + m.ascent, x + paint.measureText(text), y + m.descent);
                    // The canvas matrix carries the view's rotation and mirroring, so the bounds
                    // are mapped into view coordinates before they are compared.
                    getMatrix().mapRect(bounds);
                    if (!text.isEmpty()) lines.add(bounds);
                }
            });
            assertEquals(9, lines.size());  // title, address block, the last block
            int[] at = new int[2];
            pv.getLocationInWindow(at);
            for (int id : new int[]{R.id.play_button, R.id.text_button, R.id.config_button, R.id.connect_button, R.id.indicator_view}) {
                View button = activity.findViewById(id);
                int[] xy = new int[2];
                button.getLocationInWindow(xy);
                // The button's rectangle is taken relative to the prompter view, the same space as
                // the text bounds.
                RectF area = new RectF(xy[0] - at[0], xy[1] - at[1], xy[0] - at[0] + button.getWidth(), xy[1] - at[1] + button.getHeight());
                for (RectF line : lines)
                    assertFalse(orientation + " " + line, RectF.intersects(area, line));
            }
        }
        activity.findViewById(R.id.text_button).performClick();
        // Only the start request is checked; Robolectric records it without opening the screen.
        assertEquals(AddTextActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aButtonShowsTheNewerOfTwoQuickRequests() throws Exception {
        CirButton play = activity.findViewById(R.id.play_button);
        // The flip fades on its own thread, so the STOP call lands while that fade is still
        // running.
        play.setType(CIR.PAUSE, true, ANIM.FLIP);     // fades on a thread of its own
        Thread.sleep(50);                               // while the play symbol fades out
        play.setType(CIR.STOP, true, ANIM.NONE);
        Thread.sleep(400);
        final List<RectF> squares = new ArrayList<>();
        play.draw(new Canvas(Bitmap.createBitmap(play.getWidth(), play.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                squares.add(new RectF(left, top, right, bottom));
            }
        });
        // Only STOP draws a rectangle, so a single square shows the later request replaced the
        // fading one.
        assertEquals(1, squares.size());    // the stop symbol's square
    }

    @Test
    public void selectedSlotIsWrappedToTheMarginsAndShown() throws Exception {
        selectSlot1();
        assertFalse(App.pl.isNoText());
        String[] lines = App.ss.getEntity("queue_aligned").stringValue().split("\n");
        assertTrue(lines.length > 20);
        Paint p = new Paint();
        App.pl.calculateFontAndMargins(p);
        for (String line : lines)
            assertTrue(line, p.measureText(line) <= App.pl.rBorder - App.pl.lBorder);
        assertTrue(drawnLines(pv).contains(lines[0]));
    }

    @Test
    public void playCountsInThenScrollsAndPauses() throws Exception {
        selectSlot1();
        // A one second count-in; the next run periods check that currentLine holds still during it
        // and moves after it.
        App.ss.getEntity("countdown").set(1);
        activity.findViewById(R.id.play_button).performClick();
        run(400);
        assertTrue(App.pl.isRunning());
        assertTrue(App.pl.waitCountIn);
        float countIn = App.pl.currentLine;
        run(300);
        assertEquals(countIn, App.pl.currentLine, 0);   // held while counting in

        run(1200);
        assertFalse(App.pl.waitCountIn);
        assertTrue(App.pl.currentLine > countIn);

        activity.findViewById(R.id.play_button).performClick();
        run(200);
        assertFalse(App.pl.isRunning());
    }

    @Test
    public void defaultKeysDoTheirActions() throws Exception {
        // Key code 46 is KeyEvent.KEYCODE_R, 54 is KEYCODE_Z, 20 is KEYCODE_DPAD_DOWN and 62 is
        // KEYCODE_SPACE.
        key(46);    // TOGGLE AUTO-REPEAT
        assertEquals("N", App.ss.getEntity("repeat").stringValue());
        key(54);    // ROTATE SCREEN: 4 wraps to 1, and the screen follows
        assertEquals(1, App.ss.getEntity("orientation").intValue());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        selectSlot1();
        // Stopped, the key sets SCROLL, so either some momentum is left or the line has already
        // moved.
        key(20);    // SCROLL FASTER/DOWN while stopped pushes the text on
        assertTrue(App.pl.momentum > 0 || App.pl.currentLine > 0);
        App.ss.getEntity("countdown").set(0);
        key(62);    // PLAY/PAUSE
        assertTrue(App.pl.isRunning());
        key(20);    // while running it is faster
        // A single jog up from scroll_speed's starting value gives 6, because the earlier key(20)
        // while stopped did not touch the speed.
        assertEquals(6, App.ss.getEntity("scroll_speed").intValue());
    }

    @Test
    public void swipesStepTheBookmarkAndPushTheText() throws Exception {
        selectSlot1();
        // A horizontal swipe jogs the bookmark by one, and the text moves to the line that carries
        // its tag.
        swipe(300, 0);
        assertEquals(1, App.ss.getEntity("bookmark").intValue());
        int line = (int) App.pl.currentLine;
        assertTrue(App.pl.getBufLine(line).contains(PrompterLogic.BM_TAG));
        swipe(300, 0);
        assertTrue(App.pl.currentLine > line);
        // Back one bookmark lands on exactly the same line as before.
        swipe(-300, 0);
        assertEquals(1, App.ss.getEntity("bookmark").intValue());
        assertEquals(line, App.pl.currentLine, 0);

        // Upward while stopped sets SCROLL to 1, which pushes the text on.
        swipe(0, -300);     // up, while stopped
        assertTrue(App.pl.currentLine > line);
    }
}
