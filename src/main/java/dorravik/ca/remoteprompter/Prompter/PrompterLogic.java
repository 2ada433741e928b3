/*
 * Keeps the prompter's scroll position and wrapped script, driven by entities in the shared App.ss
 * store. calculateAlignedText wraps the selected script to the margin width and publishes it as
 * queue_aligned. loadAlignedText then splits that entity into alignedBuffer and picks the mode.
 * tickCalculations moves currentLine by line speed or decaying momentum and copies it into
 * pendingLine, which PrompterView draws from. The count-in and restart threads change run and the
 * position from background threads.
 */
package dorravik.ca.remoteprompter.Prompter;

import android.graphics.Paint;
import android.util.Log;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.ST;
import dorravik.ca.remoteprompter.Server.Dispatcher;
import dorravik.ca.remoteprompter.Store.Entity;
import dorravik.ca.remoteprompter.Store.EntitySync;

import java.util.HashMap;

public class PrompterLogic {
    /**
     * currentLine is a fractional index into alignedBuffer; momentum is the per-tick drift added
     * to it whenever line speed is not applied.
     */
    public float currentLine, momentum;
    public boolean tracking;
    /**
     * lBorder and rBorder are margins in PrompterView's 1000-unit virtual width, set by
     * calculateFontAndMargins.
     */
    float pendingLine, lBorder, rBorder;
    /**
     * While true, tickCalculations skips line speed and PrompterView hides the demo overlay.
     */
    boolean waitCountIn = false;

    private static final String LB = "\n";
    /**
     * Any aligned line containing this marker counts as one bookmark in setBookmark.
     */
    public static final String BM_TAG = "*#";
    public enum MODE {NORMAL, NO_TEXT, DISPLAY}

    /**
     * Starts as one empty line, so length and indexing work before any load.
     */
    private String[] alignedBuffer = {""};

    private MODE mode = MODE.NO_TEXT;

    public synchronized void setRun(final PrompterView pv) {
        Log.d("PrompterLogic", "setRun");
        // The count-in thread sets run to 1 itself; without text, run is forced back to 0, so play
        // never starts in NO_TEXT.
        if (isRunning() && mode != MODE.NO_TEXT) {
            new CountDownThread().startWithContext(pv);
        } else {
            App.ss.getEntity("run").set(0);
        }
    }

    /**
     * Each call triples momentum and adds 0.01 per unit of k, but a push against current motion
     * only stops it. Example: from 0 with k=2, momentum becomes 0.02, then 0.08; a later k=-1 just
     * resets it to 0. A k of 0 takes the second branch, where positive momentum stops and other
     * momentum is tripled.
     */
    public synchronized void setScroll() {
        int k = App.ss.getEntity("scroll").intValue();
        if (k > 0) {
            if (momentum < -0.001) {
                momentum = 0;
            } else {
                momentum = 3 * momentum + k * 0.01f;
            }
        } else {
            if (momentum > 0.001) {
                momentum = 0;
            } else {
                // -k * -0.01f equals k * 0.01f, so a negative k adds negative momentum.
                momentum = 3 * momentum + -k * -0.01f;
            }
        }
    }

    public synchronized void setBookmark(int val) {
        App.ss.getEntity("bookmark").set(val);
        setBookmark();
    }

    /**
     * Always stops playback first; in DISPLAY mode that is all it does.
     */
    public synchronized void setBookmark() {
        Log.d("PrompterLogic", "setBookmark");
        App.ss.getEntity("run").set(0);
        if (mode == MODE.DISPLAY) return;

        momentum = 0;
        final int toFind = App.ss.getEntity("bookmark").intValue();
        if (toFind == 0) {
            currentLine = 0;
        } else {
            int bookmarkCount = 0;
            int i = 0;
            // Scans for the toFind-th tagged line; if none, i ends at alignedBuffer.length and
            // bookmarkCount holds the total.
            while (i < alignedBuffer.length) {
                if (alignedBuffer[i].contains(BM_TAG)) {
                    bookmarkCount++;
                    if (toFind == bookmarkCount) break;
                }
                i++;
            }
            // Example with three bookmarks: toFind 2 lands on the second tagged line; toFind 5
            // lands at the end and the check below stores 4, while toFind 4 is left as is.
            currentLine = i;
            // requested bookmark is past the last one: store the highest reachable index
            if (toFind > ++bookmarkCount) App.ss.getEntity("bookmark").set(bookmarkCount);
        }
    }

    /**
     * Clearing show_s leaves sample mode. String.split drops trailing empty strings, and a lone
     * blank line gives NO_TEXT whatever the display flag.
     */
    public synchronized void loadAlignedText(boolean isDisplayMode) {
        mode = isDisplayMode ? MODE.DISPLAY : MODE.NORMAL;
        final String s = App.ss.getEntity("queue_aligned").stringValue();
        alignedBuffer = s.split(LB);
        if (alignedBuffer.length == 0 || (alignedBuffer.length == 1 && alignedBuffer[0].trim().equals("")))
            mode = MODE.NO_TEXT;
        App.ss.getEntity("show_s").set(0);
        Log.d("PrompterLogic", "loadAlignedText with buf len=" + alignedBuffer.length + " " + mode);
    }

    /**
     * Single-character widths are summed, breaking at a space once past 80% of the margin width,
     * at every newline, or mid-word when the next character would overflow. It is not synchronized
     * and only publishes through dispatch.
     */
    public void calculateAlignedText() {
        Log.d("PrompterLogic", "calculateTextAlignment start ");
        final HashMap<String, Float> lengths = new HashMap<>();
        final Paint p = new Paint();
        calculateFontAndMargins(p);
        int lastCut = 0;
        final StringBuilder output = new StringBuilder();
        // Example: borders 100 and 900 give totalWidth 800 and wrapPoint 640; one 'r' width is
        // kept as slack in both tests.
        final float wrapPoint = 0.8f * (rBorder - lBorder);
        final float totalWidth = rBorder - lBorder;
        float textWidth = 0;
        final float space = p.measureText("r");
        final String text = ST.stringFromSelectedSlot();
        // A script of zero or one character is copied whole by the final append.
        if (text.length() > 1) {
            for (int index = 0; index < text.length(); index++) {
                final String currentLetter = text.substring(index, index + 1);
                textWidth += lenFor(currentLetter, p, lengths);
                final boolean overflow = (textWidth + space > totalWidth);
                final boolean nearWordWrap = (textWidth + space > wrapPoint);
                // Parsed as (nearWordWrap and space) or newline; cutting past index drops that
                // space or newline.
                if (nearWordWrap && (currentLetter.equals(" ")) || currentLetter.equals(LB)) {
                    output.append(text.substring(lastCut, index));
                    output.append(LB);
                    lastCut = index + 1;
                    textWidth = 0;
                } else if (overflow) {
                    output.append(text.substring(lastCut, index));
                    output.append(LB);
                    lastCut = index;
                    textWidth = 0;
                }
            }
        }
        output.append(text.substring(lastCut));
        App.ss.dispatch().setValue("queue_aligned", output.toString(), Dispatcher.SRC.INTERNAL);
        Log.d("PrompterLogic", "calculateTextAlignment end buf len=" + output.length());
    }

    public synchronized void tickCalculations(final PrompterView pv) {
        // Each call moves the position one step and requests a redraw.
        if (!ST.safeView(pv)) return;

        final boolean running = App.ss.getEntity("run").intValue() == 1;
        // In sample mode, pendingLine stays between 10 and 11, wrapping back to 10 past 11, so the
        // sample text scrolls in place.
        if (isSampleMode()) {
            if (mode != MODE.DISPLAY) {
                Entity showSampleLines = App.ss.getEntity("show_s");
                // A show_s of 1 triggers one re-wrap before show_s is changed.
                if (showSampleLines.intValue() == 1) {
                    calculateAlignedText();
                }
                showSampleLines.set(Entity.JOG + "-1");
            }
            pendingLine = pendingLine + ST.getLineSpeed();
            pendingLine = Math.max(pendingLine, 10);
            if (pendingLine > 11) pendingLine = 10;

        } else {
            switch (mode) {
                case NORMAL:
                case DISPLAY:
                    // Line speed applies only after the count-in; otherwise the position coasts on
                    // momentum, which decays 1% per tick and snaps to 0 inside ±0.001.
                    if (running && !waitCountIn) {
                        currentLine = currentLine + ST.getLineSpeed();
                        momentum = 0;
                    } else {
                        currentLine += momentum;
                        momentum = (momentum < 0.001 && momentum > -0.001) ? 0 : momentum * 0.99f;
                    }
                    // Clamping happens only when stopped, so a running script can scroll past its
                    // end.
                    if (!running) {
                        if (currentLine < 0) {
                            currentLine = 0;
                            momentum = 0;
                        } else if (currentLine > alignedBuffer.length) {
                            currentLine = alignedBuffer.length;
                            momentum = 0;
                        }
                    }
                    // The end is reached once the last line is a full screen beyond the buffer;
                    // DISPLAY mode never stops itself.
                    if (mode != MODE.DISPLAY && running && currentLine > alignedBuffer.length + pv.linesPerScreen()) {
                        if (App.ss.getEntity("repeat").stringValue().equals("Y")) {
                            new RestartThread().start();
                        } else {
                            App.ss.dispatch().setValue("run", 0, Dispatcher.SRC.INTERNAL);
                        }
                    }
                    EntitySync.get().calculateCurrentLine();
                    // NO_TEXT matches no case, so pendingLine keeps its last value.
                    pendingLine = currentLine;
                    break;
            }
        }
        // postInvalidate can be called from a non-UI thread.
        pv.postInvalidate();
    }

    public boolean isRunning() {return App.ss.getEntity("run").intValue() == 1;}

    public boolean isNoText() {return (mode == MODE.NO_TEXT);}

    boolean isSampleMode() {return (App.ss.getEntity("show_s").intValue() > 0);}

    int getBufLength() { return alignedBuffer.length; }

    String getBufLine(int idx) { return alignedBuffer[idx]; }

    /**
     * Shows each number from the countdown entity for one second, quitting early if run is
     * cleared; a countdown of 0 ends the wait at once.
     */
    class CountDownThread extends Thread {
        PrompterView pv;

        void startWithContext(PrompterView pv) {
            this.pv = pv;
            start();
        }

        public void run() {
            waitCountIn = true;
            App.ss.getEntity("run").set(1);
            for (int i = App.ss.getEntity("countdown").intValue(); i > 0; i--) {
                pv.setCountIn("" + i);
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                }
                if (!isRunning()) return;
            }
            waitCountIn = false;
        }
    }

    class RestartThread extends Thread {
        public void run() {
            App.ss.dispatch().setValue("run", 0, Dispatcher.SRC.INTERNAL);
            synchronized (PrompterLogic.this) {    /* a frame's tick can't overwrite the rewind */
                currentLine = 0;
            }
            try {
                sleep(2000);
            } catch (Exception e) {
            }
            App.ss.dispatch().setValue("run", 1, Dispatcher.SRC.INTERNAL);
        }
    }

    /**
     * The cache lives for one calculateAlignedText call, since the map is created there.
     */
    private float lenFor(final String letter, final Paint p, final HashMap<String, Float> existing) {
        Float length = existing.get(letter);
        if (length == null) {
            length = p.measureText(letter);
            existing.put(letter, length);
        }
        return length;
    }

    /**
     * Margins use at most a third of the virtual width from each side, the right one with its
     * input range reversed. text_size maps from its entity range to 30–220. A null Paint sets
     * borders only.
     */
    void calculateFontAndMargins(final Paint p) {
        rBorder = PrompterView.SCREEN_WIDTH - ST.map(App.ss.getEntity("right_margin").intValue(), 100, 0, 0, PrompterView.SCREEN_WIDTH / 3f);
        lBorder = ST.map(App.ss.getEntity("left_margin").intValue(), 0, 100, 0, PrompterView.SCREEN_WIDTH / 3f);

        Entity fontSize = App.ss.getEntity("text_size");
        if (p != null) {
            p.setTextSize(ST.map(fontSize.intValue(), fontSize.min, fontSize.max, 30, 220));
        }
    }

}
