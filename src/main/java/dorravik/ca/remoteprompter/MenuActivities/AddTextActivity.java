package dorravik.ca.remoteprompter.MenuActivities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.BaseActivity;
import dorravik.ca.remoteprompter.CustomControls.CirButton;
import dorravik.ca.remoteprompter.CustomControls.CirButton.CIR;
import dorravik.ca.remoteprompter.R;
import dorravik.ca.remoteprompter.ST;
import dorravik.ca.remoteprompter.Server.Dispatcher;
import dorravik.ca.remoteprompter.Store.Entity;

import java.util.HashMap;
import java.util.Map;

import static dorravik.ca.remoteprompter.CustomControls.CirButton.ANIM.FLIP;
import static dorravik.ca.remoteprompter.CustomControls.CirButton.ANIM.NONE;
import static dorravik.ca.remoteprompter.CustomControls.CirButton.ANIM.SHRINK_FADE;

/*=====================================
        Select text slot screen
 =====================================*/


public class AddTextActivity extends BaseActivity {
    // Map from resource id to slot id. We need two different id's for every slot
    // ours and androids.
    private static final Map<Integer, Entity> ID_MAP = new HashMap<Integer, Entity>(){{
        // These entities are looked up once, when the class is first loaded, so App.ss must
        // already hold every key by then.
        put(R.id.tf1, App.ss.getEntity("slot_1"));
        put(R.id.tf2, App.ss.getEntity("slot_2"));
        put(R.id.tf3, App.ss.getEntity("slot_3"));
        put(R.id.tf4, App.ss.getEntity("slot_4"));
        put(R.id.tf5, App.ss.getEntity("slot_5"));
        // The clear tab is mapped to the "repeat" entity because clearText recognises the clear
        // tab only by that key. Changing this entry stops the clear tab from working.
        put(R.id.tf_clear, App.ss.getEntity("repeat"));
    }};

    // The slot the user clicked on to clear, or null
    private Entity clearTextSlot = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text);
    }

    @Override
    protected void updateUI(Ticker onTicker) {
        // A ticker-driven refresh drops any pending clear confirmation. Click handlers pass null,
        // so the confirmation survives their own refresh.
        if(onTicker != null) {
            clearTextSlot = null;
        }
        CirButton.update(this, R.id.exit_button, CIR.EXIT, true, NONE);

        ST.setText(this, R.id.heading_title, R.string.text_title);

        // The six slot tabs, one fore each of the 5 text slots, and the clear button.
        setSlot(R.id.tf1);
        setSlot(R.id.tf2);
        setSlot(R.id.tf3);
        setSlot(R.id.tf4);
        setSlot(R.id.tf5);
        setSlot(R.id.tf_clear);

        // The "*#" passed into the info text is the same marker that separates sections in the
        // sample text pasted below.
        ST.setText(this, R.id.tf_bookmark_info_text, String.format(getText(R.string.text_info).toString(), "*#"));
    }

    // Sets all the labels on one slot tab.
    private void setSlot(int id) {
        // A tab whose views are missing, or whose id is not in ID_MAP, is skipped without error.
        ViewGroup vg = findViewById(id);
        if(vg == null)
            return;
        TextView title = vg.findViewById(R.id.tf_title);
        TextView text = vg.findViewById(R.id.tf_text);
        CirButton action_btn = vg.findViewById(R.id.tf_action_btn);
        CirButton play_btn = vg.findViewById(R.id.tf_play_button);
        Entity entity = ID_MAP.get(id);
        if(title == null || text == null || action_btn == null ||
                play_btn == null || entity == null)
            return;

        // The clear tab has no text and no play button, and it shows the reset icon.
        if(id == R.id.tf_clear) {
            title.setText(R.string.text_clear);
            text.setText("");
            play_btn.setVisibility(View.GONE);
            action_btn.setType(CIR.RESET, true, NONE);
        } else {
            // If we have a slot-id selected, and it's the slot, we've clicked on, then are
            // waiting for confirmation of 'clear'
            String txt = ST.stringSummary(entity, 60);
            title.setText(entity.title);
            text.setText(txt);
            // An empty summary is treated as an empty slot: play is hidden and the action offered
            // is paste.
            if (txt.equals("")) {
                play_btn.setType(CIR.TEXT, false, SHRINK_FADE);
                action_btn.setSpinning(false);
                action_btn.setType(CIR.PASTE, true, FLIP);
            } else {
                play_btn.setType(CIR.TEXT, true, SHRINK_FADE);
                // The question icon shows only while ticker1 runs and this is the slot first
                // clicked. When the timer stops, the tab falls back to clear/paste.
                boolean spin = ticker1.isRunning() && entity.equals(clearTextSlot);
                action_btn.setSpinning(spin);
                if(spin) {
                    action_btn.setType(CIR.QUESTION, true, FLIP);
                } else {
                    action_btn.setType(CIR.CLEAR_PASTE, true, FLIP);
                }
            }
        }
    }

    // Set the select slot to the tab selected
    public void onQueueClick(View v) {
        Entity entity = entityFromView(v);
        if(entity == null) {
            return;
        }
        // Selecting a slot leaves this screen at once.
        App.ss.dispatch().setValue("select_slot", entity.key, Dispatcher.SRC.UI);
        onExitClick(null);
    }

    public void onClearPasteClick(View v) {
        // take the slot of the parent tab, its key will look like this: 'slot_1', 'slot_2' etc.
        Entity entity = entityFromView(v);
        // If this is the clear slot, then set the select slot to "" and exit to home.
        if(clearText(entity)) {
            return;
        }
        // If the slot is empty then get or set the clipboard content.
        if (entity.stringValue().equals("")) {
            // The clipboard is read again below rather than reusing this result.
            if(clipboardText() == null) {
                // With no text on the clipboard, the slot is filled with instructions and sample
                // text. Its "*#" markers split the sample into sections.
                entity.set(ST.MT_CLIPBOARD);
            } else {
                entity.set(clipboardText());
            }
            // If we have already clicked once to clear, then do it.
        } else if(ticker1.isRunning() && entity.equals(clearTextSlot)) {
            entity.set("");
            clearTextSlot = null;
        // Otherwise change UI to show that next click clears the text
        } else {
            // This is the first click on a filled slot. It arms the confirmation, and the same
            // slot must be clicked again before ticker1 stops. Clicking another slot moves the
            // confirmation there.
            ticker1.startTimer();
            clearTextSlot = entity;
        }
        // Passing null keeps clearTextSlot, so the question icon appears immediately.
        updateUI(null);
    }

    // Handle text slot being asked to clear.
    private boolean clearText(Entity entity) {
        // Only the tab mapped to "repeat" in ID_MAP takes this path.
        if (!entity.key.equals("repeat")) {
            return false;
        }
        // Clearing selects no slot (empty key) and returns to the previous screen.
        App.ss.dispatch().setValue("select_slot", "", Dispatcher.SRC.UI);
        onExitClick(null);
        return true;
    }

    private Entity entityFromView(View v) {
        // Get parent (the whole tab) and search view tree till we find it.
        int id = ((View)v.getParent()).getId();
        if(ID_MAP.containsKey(id)) {
            return ID_MAP.get(id);
        }
        return entityFromView((View) v.getParent());
    }

    // Get current clipboard text for a paste action.
    private String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            if(clip != null) {
                // A clip without text (e.g. an image or uri) counts as no text.
                CharSequence clipText = clip.getItemAt(0).getText();
                if(clipText != null) {
                    // Clip text passes through ST.stringAppConstraint before it is stored.
                    return ST.stringAppConstraint(clipText.toString());
                }
            }
        }
        return null;
    }
}
