package dorravik.ca.remoteprompter.MenuActivities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.BaseActivity;
import dorravik.ca.remoteprompter.CustomControls.CirButton;
import dorravik.ca.remoteprompter.CustomControls.CirButton.CIR;
import dorravik.ca.remoteprompter.CustomControls.CirIndicator;
import dorravik.ca.remoteprompter.CustomControls.CirSlider;
import dorravik.ca.remoteprompter.R;
import dorravik.ca.remoteprompter.ST;
import dorravik.ca.remoteprompter.Server.Dispatcher.SRC;
import dorravik.ca.remoteprompter.Store.Entity;

import java.util.ArrayList;
import java.util.List;

import static dorravik.ca.remoteprompter.CustomControls.CirButton.ANIM.FLIP;
import static dorravik.ca.remoteprompter.CustomControls.CirButton.ANIM.NONE;

@SuppressLint("UseSparseArrays")
public class ConfigActivity extends BaseActivity {

    /**
     * Frames are refreshed in the order they are added in onCreate.
     */
    private final List<Frame> frames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup one frame per config item.
        setContentView(R.layout.activity_config);
        // Each frame ties a layout container to a store key. The subclass decides whether a button
        // or a slider is shown.
        frames.add(new OrientationFrame(R.id.c1, "orientation"));
        frames.add(new Frame(R.id.c2, "scroll_speed"));
        frames.add(new Frame(R.id.c3, "text_size"));
        frames.add(new Frame(R.id.c4, "line_spacing"));
        frames.add(new Frame(R.id.c5, "countdown"));
        frames.add(new YesNoFrame(R.id.c6, "repeat"));
        frames.add(new Frame(R.id.c7, "text_brightness"));
        frames.add(new Frame(R.id.c8, "background_brightness"));
        frames.add(new YesNoFrame(R.id.c9, "reverse"));
        frames.add(new YesNoFrame(R.id.c10, "mirror"));
        frames.add(new YesNoFrame(R.id.c11, "mirror_srv"));
        frames.add(new Frame(R.id.c12, "left_margin"));
        frames.add(new Frame(R.id.c13, "right_margin"));
    }

    @Override
    protected void on250msPingBackground() {
        App.ss.dispatch().setValue("show_s", 300, SRC.INTERNAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Force a re-sync for data on this page. because the reset button might
        // have introduced changes.
        App.ss.dispatch().setValue(
                "select_slot",
                App.ss.getEntity("select_slot").stringValue(),
                SRC.UI);
    }

    // When the reset button is pressed...
    public void onResetClick(View v) {
        // Reset takes two presses. Only a press made while ticker1 is still running from the first
        // press performs the reset.
        if(ticker1.isRunning()) {
            // If its being pressed a second time then reset everything to defaults.
            App.ss.addEntities(true);
            // After the reset, select_slot is written again from ST.stringFromSelectedSlot.
            App.ss.dispatch().setValue("select_slot",
                            ST.stringFromSelectedSlot(),
                            SRC.INTERNAL);
            // Cancelling the timer means the next press asks for confirmation again.
            ticker1.cancelTimer();
        } else {
            // If its the first time, its asking for confirmation
            ticker1.startTimer();
        }
        updateUI(null);
    }

    @Override
    protected void updateUI(Ticker onTicker) {
        ST.setText(this, R.id.heading_version, ST.stringAppVersion(this));
        ST.setText(this, R.id.heading_title, R.string.config_title);
        CirButton.update(this, R.id.exit_button, CIR.EXIT, true, NONE);

        // For each value in our config
        for(Frame df : frames) {
            // Each frame looks its views up again on every refresh.
            df.update();
        }

        // The reset button, showing whether a confirmation is pending.
        ST.setResetFrame(this, ticker1.isRunning());
    }

    @Override
    protected void on250msPing() {
        CirIndicator.update(this, R.id.indicator_view, CIR.INDICATE, true, NONE);
    }

    // Each frame consists of three parts:
    // 1) A CirButton. It shows different types of button according
    //    to whether this control should be on or off.
    // 2) A CirSlider, which is a slider bar, and only displays for some values - like margins.
    // 3) A title text, which shows the value's name.
    class Frame {
        final Entity entity;
        final int rid;
        Frame(int base_id, String key) {
            // The entity is resolved once, when the frame is built in onCreate.
            this.entity = App.ss.getEntity(key);
            this.rid = base_id;
        }
        void update() {
            RelativeLayout vg = findViewById(rid);
            if(vg == null)
                return;
            CirButton btn = vg.findViewById(R.id.config_f_button);
            CirSlider slider = vg.findViewById(R.id.config_f_slider);
            TextView txt = vg.findViewById(R.id.config_f_title);
            // A container that lacks any of the three views is left untouched.
            if(btn == null || slider == null || txt == null)
                return;
            txt.setText(entity.title);
            updateWith(btn, slider);
        }
        // The default assumes that the value is just a number and a slider with no button.
        void updateWith(CirButton btn, CirSlider slider) {
            btn.setVisibility(View.GONE);
            slider.setEntity(entity, findViewById(R.id.config_scroller));
        }
    }

    class OrientationFrame extends Frame {
        OrientationFrame(int base_id, String key) {
            super(base_id, key);
        }

        @Override
        void updateWith(CirButton btn, CirSlider slider) {
            slider.setVisibility(View.GONE);
            btn.setType(CIR.ROTATE, true, NONE);
            // The listener is replaced on every refresh. Each click jogs orientation by +1.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.ss.dispatch().setJog(entity.key, 1, SRC.UI);
                }
            });
        }
    }

    // We have a default slider, and alternate frame types that show a checkbox for On/Off
    // values
    class YesNoFrame extends Frame {
        YesNoFrame(int base_id, String key) {
            super(base_id, key);
        }

        @Override
        void updateWith(CirButton btn, CirSlider slider) {
            slider.setVisibility(View.GONE);
            // Only an exact "Y" counts as on. Any other value, including "", shows unchecked, and
            // a click then writes "Y".
            if(entity.stringValue().equals("Y")) {
                btn.setType(CIR.CHECKED, true, FLIP);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.ss.dispatch().setValue(entity.key, "N", SRC.UI);
                        // Refreshing at once swaps both the icon and the listener, so the next
                        // click toggles back.
                        updateUI(null);
                    }
                });
            } else {
                btn.setType(CIR.UNCHECKED, true, FLIP);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.ss.dispatch().setValue(entity.key, "Y", SRC.UI);
                        updateUI(null);
                    }
                });
            }
        }
    }
}
