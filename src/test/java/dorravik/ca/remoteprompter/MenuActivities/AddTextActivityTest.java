/*
 * Checks the text slots screen through each slot row's action button and play button, reading the
 * outcome in the store's entities. An empty slot is filled from the clipboard or with help text. A
 * filled slot is cleared only by a second click within the confirm timer. The play button selects
 * a slot, while the clear row selects none.
 */
package dorravik.ca.remoteprompter.MenuActivities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.AppTestBase;
import dorravik.ca.remoteprompter.R;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddTextActivityTest extends AppTestBase {

    private AddTextActivity activity;

    @Before
    public void open() {
        activity = start(AddTextActivity.class);
    }

    /**
     * Every slot row uses the same child ids, so the row is found first and the button inside it.
     */
    private void click(int tab, int button) {
        activity.findViewById(tab).findViewById(button).performClick();
    }

    @Test
    public void pasteFillsAnEmptySlotFromTheClipboardOrWithHelp() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "My speech"));
        // slot_2 is empty, so the action button pastes instead of asking to clear.
        click(R.id.tf2, R.id.tf_action_btn);
        assertEquals("My speech", App.ss.getEntity("slot_2").stringValue());

        clipboard.clearPrimaryClip();
        click(R.id.tf3, R.id.tf_action_btn);
        // With an empty clipboard the slot gets the help text instead.
        assertTrue(App.ss.getEntity("slot_3").stringValue().startsWith("No text on clipboard."));
    }

    @Test
    public void aFilledSlotIsClearedByTwoClicksBeforeTheTickerEnds() {
        // The first click fills the empty slot_1, which gives the rest of the test a filled slot.
        click(R.id.tf1, R.id.tf_action_btn);
        assertTrue(App.ss.getEntity("slot_1").stringValue().length() > 0);

        // Four seconds is past BaseActivity's 3000 ms ticker, so the next click is a fresh
        // question and not a confirmation.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));   // the question lapses
        click(R.id.tf1, R.id.tf_action_btn);
        assertTrue(App.ss.getEntity("slot_1").stringValue().length() > 0);

        // A second click while the ticker still runs confirms the clear.
        click(R.id.tf1, R.id.tf_action_btn);
        assertEquals("", App.ss.getEntity("slot_1").stringValue());
    }

    @Test
    public void tSelectsTheSlotAndClearSelectsNone() {
        click(R.id.tf1, R.id.tf_play_button);
        assertEquals("slot_1", App.ss.getEntity("select_slot").stringValue());
        // Choosing a slot also closes the screen.
        assertTrue(activity.isFinishing());

        // The clear row has no play button; only its action button takes part.
        assertEquals(View.GONE, activity.findViewById(R.id.tf_clear).findViewById(R.id.tf_play_button).getVisibility());
        click(R.id.tf_clear, R.id.tf_action_btn);
        assertEquals("", App.ss.getEntity("select_slot").stringValue());
    }
}
