/*
 * The launcher screen, where the text is shown and scrolled. Flings, clicks and keys become
 * dispatcher commands: flings and the play button use SRC.UI, and keys are looked up in
 * KEY_ACTIONS and sent as SRC.KEYBOARD. A FrameThread started in onCreate first advances App.pl
 * against the view, then lets the dispatcher work off its command ticker, and posts updateUI when
 * that call returns true. updateUI redraws the round buttons and applies the "orientation" entity.
 * The thread keeps running while the screen is paused and stops in onDestroy. When the activity is
 * really closing, onDestroy also sets App.finishing and closes the store, which ends every loop in
 * the app.
 */
package dorravik.ca.remoteprompter.Prompter;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.BaseActivity;
import dorravik.ca.remoteprompter.CustomControls.CirButton;
import dorravik.ca.remoteprompter.CustomControls.CirButton.CIR;
import dorravik.ca.remoteprompter.CustomControls.CirIndicator;
import dorravik.ca.remoteprompter.MenuActivities.AddTextActivity;
import dorravik.ca.remoteprompter.MenuActivities.ConfigActivity;
import dorravik.ca.remoteprompter.MenuActivities.ConnectActivity;
import dorravik.ca.remoteprompter.R;
import dorravik.ca.remoteprompter.Server.Dispatcher;
import dorravik.ca.remoteprompter.Server.Dispatcher.SRC;
import dorravik.ca.remoteprompter.Store.Entity;
import dorravik.ca.remoteprompter.Store.Store;

import static dorravik.ca.remoteprompter.CustomControls.CirButton.ANIM.FLIP;
import static dorravik.ca.remoteprompter.CustomControls.CirButton.ANIM.NONE;

/*=====================================
        Prompter screen, the launcher
 =====================================*/

public class PrompterActivity extends BaseActivity {

    /**
     * Integer division makes this 16 ms, a little over 60 frames a second.
     */
    private static final int FRAME_MS = 1000 / 60;      // full frame rate, while turbo
    /**
     * 100 ms between frames, used whenever the turbo window from requestTurbo has run out.
     */
    private static final int SLOW_FRAME_MS = 1000 / 10;

    // "orientation" 1..4, each a quarter turn on from the one before
    private static final int[] ORIENTATIONS = {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE};

    /**
     * A marker in KEY_ACTIONS, never sent itself: onKeyDown swaps it for the opposite of the
     * entity's current value, so "Y" gives "N" and any other value gives "Y".
     */
    private static final String TOGGLE = "Y/N";

    // keyboard entity, the entity its key changes, and the value it sends: a jog, a toggle
    // between Y and N, or a plain value
    private static final String[][] KEY_ACTIONS = {
            {Store.KEYBOARD_PLAY_TOGGLE, Store.RUN, Entity.JOG + 1},
            {Store.KEYBOARD_SCROLL_DOWN, Store.SCROLL, "1"},
            {Store.KEYBOARD_SCROLL_UP, Store.SCROLL, "-1"},
            {Store.KEYBOARD_TEXT_SIZE_DOWN, Store.TEXT_SIZE, Entity.JOG + -1},
            {Store.KEYBOARD_TEXT_SIZE_UP, Store.TEXT_SIZE, Entity.JOG + 1},
            {Store.KEYBOARD_ORIENTATION, Store.ORIENTATION, Entity.JOG + 1},
            {Store.KEYBOARD_BM_INC, Store.BOOKMARK, Entity.JOG + 1},
            {Store.KEYBOARD_BM_DEC, Store.BOOKMARK, Entity.JOG + -1},
            {Store.KEYBOARD_BM0, Store.BOOKMARK, "0"},
            {Store.KEYBOARD_BM1, Store.BOOKMARK, "1"},
            {Store.KEYBOARD_BM2, Store.BOOKMARK, "2"},
            {Store.KEYBOARD_BM3, Store.BOOKMARK, "3"},
            {Store.KEYBOARD_BM4, Store.BOOKMARK, "4"},
            {Store.KEYBOARD_BM5, Store.BOOKMARK, "5"},
            {Store.KEYBOARD_BM6, Store.BOOKMARK, "6"},
            {Store.KEYBOARD_BM7, Store.BOOKMARK, "7"},
            {Store.KEYBOARD_BM8, Store.BOOKMARK, "8"},
            {Store.KEYBOARD_BM9, Store.BOOKMARK, "9"},
            {Store.KEYBOARD_MIRROR_TEXT, Store.MIRROR, TOGGLE},
            {Store.KEYBOARD_TEXT_SPACING_UP, Store.LINE_SPACING, Entity.JOG + 1},
            {Store.KEYBOARD_TEXT_SPACING_DOWN, Store.LINE_SPACING, Entity.JOG + -1},
            // the margins hold the border positions, so a larger right margin is a lower value
            {Store.KEYBOARD_R_BORDER_UP, Store.RIGHT_MARGIN, Entity.JOG + -10},
            {Store.KEYBOARD_R_BORDER_DOWN, Store.RIGHT_MARGIN, Entity.JOG + 10},
            {Store.KEYBOARD_L_BORDER_UP, Store.LEFT_MARGIN, Entity.JOG + 10},
            {Store.KEYBOARD_L_BORDER_DOWN, Store.LEFT_MARGIN, Entity.JOG + -10},
            {Store.KEYBOARD_BRIGHT_TEXT_UP, Store.TEXT_BRIGHTNESS, Entity.JOG + 1},
            {Store.KEYBOARD_BRIGHT_TEXT_DOWN, Store.TEXT_BRIGHTNESS, Entity.JOG + -1},
            {Store.KEYBOARD_BRIGHT_BACKGROUND_UP, Store.BACKGROUND_BRIGHTNESS, Entity.JOG + 1},
            {Store.KEYBOARD_BRIGHT_BACKGROUND_DOWN, Store.BACKGROUND_BRIGHTNESS, Entity.JOG + -1},
            {Store.KEYBOARD_BRIGHT_INVERT, Store.REVERSE, TOGGLE},
            {Store.KEYBOARD_COUNTDOWN_UP, Store.COUNTDOWN, Entity.JOG + 1},
            {Store.KEYBOARD_COUNTDOWN_DOWN, Store.COUNTDOWN, Entity.JOG + -1},
            {Store.KEYBOARD_REPEAT, Store.REPEAT, TOGGLE}};

    /**
     * Handed to App.pl and to the dispatcher on every frame, from the frame thread rather than the
     * UI thread.
     */
    private PrompterView pv;
    /**
     * Lives from onCreate to onDestroy, unlike BaseActivity's ping thread, which stops in onPause;
     * the frame loop therefore goes on while another screen is on top.
     */
    private FrameThread frameThread;

    /**
     * Posted from the frame thread, because updateUI changes views and must run on the UI thread.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            updateUI(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompter);
        pv = findViewById(R.id.prompter_view);

        // onDown returns true so that the touch listener below returns true for ACTION_DOWN; the
        // view then receives the moves and the lift that make up a fling.
        final GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                Dispatcher d = App.ss.dispatch();
                // The larger speed decides the kind of fling. With vx 900 and vy 200 it steps the
                // bookmark forward; with vy -900 it is an upward fling. An upward fling raises the
                // scroll speed while running, and while stopped it sets SCROLL to 1.
                if (Math.abs(vx) > Math.abs(vy)) {
                    d.setJog(Store.BOOKMARK, vx > 0 ? 1 : -1, SRC.UI);  // right: next, left: previous
                } else if (App.pl.isRunning()) {
                    d.setJog(Store.SCROLL_SPEED, vy < 0 ? 1 : -1, SRC.UI);  // up: faster
                } else {
                    d.setValue(Store.SCROLL, vy < 0 ? 1 : -1, SRC.UI);  // up pushes the text up
                }
                return true;
            }
        });
        pv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestures.onTouchEvent(event);
            }
        });

        // Each new instance, including one recreated after a configuration change, starts its own
        // loop; the old instance's loop was stopped in its onDestroy.
        frameThread = new FrameThread();
        frameThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, so a recreated screen never leaves two loops driving the same
        // logic.
        frameThread.active = false;
        // False when Android destroys the screen only to recreate it, such as on a turn. The
        // connection and the server must then stay up.
        if (!isFinishing()) return;     // recreated, not closed
        if (App.con == App.CON.CLIENT)
            App.ss.client().sendDisconnectPing();
        // Every ping and frame loop checks this flag, so setting it here stops them in all
        // screens.
        App.finishing = true;
        App.ss.finish();    // closes the web server and the UDP listener
    }

    @Override
    protected void updateUI(Ticker onTicker) {
        // The play button shows PAUSE while the prompter runs and flips between the two symbols,
        // so it always offers the opposite action.
        CirButton.update(this, R.id.play_button, App.pl.isRunning() ? CIR.PAUSE : CIR.PLAY, true, FLIP);
        CirButton.update(this, R.id.text_button, CIR.TEXT, true, NONE);
        CirButton.update(this, R.id.config_button, CIR.CONFIG, true, NONE);
        CirButton.update(this, R.id.connect_button, CIR.CONNECT, true, NONE);
        CirIndicator.update(this, R.id.indicator_view, CIR.INDICATE, true, NONE);

        // Expects "orientation" to be 1..4. For example, 4 picks index 3, LANDSCAPE.
        int orientation = ORIENTATIONS[App.ss.getEntity("orientation").intValue() - 1];
        // Only a change is requested, so the many updateUI calls from tickers and pings do not
        // request the same orientation again and again.
        if (getRequestedOrientation() != orientation)
            setRequestedOrientation(orientation);
    }

    public void onPlayClick(View v) {
        // The same RUN jog as the play/pause key's row in KEY_ACTIONS.
        App.ss.dispatch().setJog(Store.RUN, 1, SRC.UI);
    }

    public void onTextClick(View v) {
        startActivity(new Intent(this, AddTextActivity.class));
    }

    public void onConfigClick(View v) {
        startActivity(new Intent(this, ConfigActivity.class));
    }

    public void onConnectClick(View v) {
        startActivity(new Intent(this, ConnectActivity.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key code is compared with each keyboard entity's stored int in table order. The
        // first match wins, so two entities set to one code only ever trigger the earlier row.
        // Keys with no match go to the normal Activity handling.
        for (String[] action : KEY_ACTIONS) {
            if (App.ss.getEntity(action[0]).intValue() == keyCode) {
                String value = action[2];
                if (value.equals(TOGGLE))
                    value = App.ss.getEntity(action[1]).stringValue().equals("Y") ? "N" : "Y";
                App.ss.dispatch().setValue(action[1], value, SRC.KEYBOARD);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /* the frame loop, running while the app is up */
    private class FrameThread extends Thread {
        /**
         * Written by the UI thread in onDestroy and read by this thread, hence volatile.
         */
        volatile boolean active = true;

        @Override
        public void run() {
            // Runs one frame per pass: advance the text, apply pending commands, then sleep 16 ms
            // or 100 ms.
            while (active && !App.finishing) {
                App.pl.tickCalculations(pv);
                if (App.ss.dispatch().processCommandTicker(pv, PrompterActivity.this))
                    runOnUiThread(refresh);
                // Renewing turbo on every frame while running keeps the loop at the full rate for
                // as long as the text scrolls. After a stop it falls back to 100 ms once the last
                // 5 s window ends.
                if (App.pl.isRunning())
                    requestTurbo();
                try {
                    sleep(isTurbo() ? FRAME_MS : SLOW_FRAME_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
