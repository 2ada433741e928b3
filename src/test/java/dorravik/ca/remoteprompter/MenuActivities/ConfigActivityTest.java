/*
 * Works the settings screen through its frames c1 to c7. It checks that yes/no buttons toggle and
 * that the rotate button steps orientation around. A drag on the brightness slider sets both the
 * level and the derived colour. Reset only acts on a confirming second press within the confirm
 * timer.
 */
package dorravik.ca.remoteprompter.MenuActivities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.AppTestBase;
import dorravik.ca.remoteprompter.R;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ConfigActivityTest extends AppTestBase {

    private ConfigActivity activity;

    @Before
    public void open() {
        activity = start(ConfigActivity.class);
    }

    private View frameView(int frame, int view) {
        return activity.findViewById(frame).findViewById(view);
    }

    @Test
    public void yesNoButtonsToggleAndRotateSteps() {
        // Two clicks take "repeat" from its starting "Y" to "N" and back.
        frameView(R.id.c6, R.id.config_f_button).performClick();
        assertEquals("N", App.ss.getEntity("repeat").stringValue());
        frameView(R.id.c6, R.id.config_f_button).performClick();
        assertEquals("Y", App.ss.getEntity("repeat").stringValue());

        // One step on the default orientation 4 wraps around to 1.
        frameView(R.id.c1, R.id.config_f_button).performClick();
        assertEquals(1, App.ss.getEntity("orientation").intValue());
    }

    @Test
    public void brightnessSliderSetsItsValueAndTheColours() {
        View slider = frameView(R.id.c7, R.id.config_f_slider);
        // Drawn once off screen before any touches reach it.
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // With the knob at the right end, its centre is half the height in from the right edge.
        // Dragging it to x 0 brings text_brightness down to its lowest, 1.
        float knob = slider.getWidth() - slider.getHeight() / 2f, y = slider.getHeight() / 2f;    // text_brightness 10 is at the right end
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, knob, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 0, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 0, y, 0));
        assertEquals(1, App.ss.getEntity("text_brightness").intValue());
        // The text colour entity follows the new brightness at once.
        assertEquals("#646464", App.ss.getEntity("fore_color").stringValue());
    }

    @Test
    public void resetToDefaultsTakesTwoPressesBeforeTheTickerEnds() {
        // A value away from the default, so the test can tell whether the reset happened.
        App.ss.getEntity("text_size").set(5);
        activity.findViewById(R.id.rf_reset_button).performClick();
        assertEquals(5, App.ss.getEntity("text_size").intValue());

        // Lets the 3000 ms ticker of any earlier press lapse, so the next press only asks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));   // the question lapses
        activity.findViewById(R.id.rf_reset_button).performClick();
        assertEquals(5, App.ss.getEntity("text_size").intValue());

        activity.findViewById(R.id.rf_reset_button).performClick();
        // The confirming press within the ticker restores the default text_size of 2.
        assertEquals(2, App.ss.getEntity("text_size").intValue());
    }
}
