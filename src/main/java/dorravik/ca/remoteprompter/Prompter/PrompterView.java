/*
 * Draws the prompter on a virtual canvas 1000 units wide, scaled to the view width. Position,
 * margins and lines are read from the PrompterLogic in App.pl. Each onDraw readies the shared
 * Paint and canvas: background, scale and optional horizontal mirror. It then draws either the
 * intro screen with the connection address or the script lines, the fading count-in and, while
 * running, a demo overlay. screenHeight and lineSpacing are recomputed while drawing and read back
 * through linesPerScreen.
 */
package dorravik.ca.remoteprompter.Prompter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.R;
import dorravik.ca.remoteprompter.ST;

public class PrompterView extends View {

    /**
     * Static, so every instance shares this Paint and reconfigures it on each draw.
     */
    private static final Paint p = new Paint();
    /**
     * Alpha of the count-in overlay, set to 255 by setCountIn.
     */
    private float countIn;
    private String countInTxt;
    static final float SCREEN_WIDTH = 1000f;
    private float lineSpacing, screenHeight;

    public PrompterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called from PrompterLogic's count-in thread once per second.
     */
    public void setCountIn(final String txt) {
        countInTxt = txt;
        countIn = 255;
    }

    /**
     * Uses values from the latest draw; before drawTextLines runs, lineSpacing is 0, so the float
     * division gives infinity or NaN instead of throwing.
     */
    public float linesPerScreen() {
        return screenHeight / lineSpacing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In the layout editor, the intro screen is drawn on black with a fixed address.
        if (isInEditMode()) {
            p.setColor(Color.BLACK);
            canvas.drawRect(0, 0, getWidth(), getHeight(), p);
            p.setColor(ST.foreColor(this));
            screenHeight = getHeight();
            drawIntroScreen(canvas, ST.MT_IP);
        }


        if (App.ss == null || App.pl == null || App.finishing) return;

        drawPrepare(canvas);
        // The intro screen is shown only with no text and sample mode off.
        if (App.pl.isNoText() && !App.pl.isSampleMode()) {
            drawIntroScreen(canvas, App.ss.getEntity("ip").stringValue());
        } else {
            drawTextLines(canvas);
            drawCountIn(canvas);
            if (App.pl.isRunning() && !App.pl.waitCountIn) drawDemoText(canvas);
        }
    }

    private void drawPrepare(Canvas canvas) {
        App.pl.calculateFontAndMargins(p);
        p.setAlpha(255);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setColor(ST.backColor(this));
        p.setStrokeWidth(getResources().getDimension(R.dimen.cir_button_line_width));
        canvas.drawRect(0, 0, getWidth(), getHeight(), p);
        p.setColor(ST.foreColor(this));

        // screenHeight is kept in virtual units: a 2000×3000 view gives scale 2 and screenHeight
        // 1500.
        float scale = getWidth() / SCREEN_WIDTH;
        screenHeight = getHeight() / scale;
        canvas.scale(scale, scale);
        // Server and client each read their own mirror setting.
        if(App.con == App.CON.SERVER) {
            if (App.ss.getEntity("mirror_srv").stringValue().equals("Y")) {
                mirrorCanvas(canvas);
            }
        } else {
            if (App.ss.getEntity("mirror").stringValue().equals("Y")) {
                mirrorCanvas(canvas);
            }
        }
    }

    /**
     * Shifting by the full width and then negating x maps x to 1000 − x.
     */
    private void mirrorCanvas(Canvas canvas) {
        canvas.translate(SCREEN_WIDTH, 0);
        canvas.scale(-1, 1);
    }

    /**
     * Drawn in translucent grey over the script.
     */
    private void drawDemoText(Canvas canvas) {
        p.setColor(0x99999999);
        drawScaledText(new String[]{"Please send us money"}, 0.03f, 0.5f, 0.4f, canvas);
        drawScaledText(new String[]{"DEMO"}, 0.14f, 0.5f, 0.503f, canvas);
        drawScaledText(new String[]{"Purchase paid version on Google Play"}, 0.03f, 0.5f, 0.6f, canvas);
    }

    private void drawTextLines(Canvas canvas) {
        float currentPointer = App.pl.pendingLine;
        String sample = null;
        if (App.pl.isSampleMode()) {
            sample = generateSizedSampleLine();
        } else {
            // The pointer is clamped, so a script run past its end keeps its last line on screen.
            currentPointer = ST.constrain(currentPointer, 0, App.pl.getBufLength() - 1);
        }
        Paint.FontMetrics m = p.getFontMetrics();
        float textHeight = m.descent - m.ascent;
        // Each line_spacing step adds 10% of the text height.
        lineSpacing = textHeight * (1 + App.ss.getEntity("line_spacing").intValue() * 0.1f);
        float lineMargin = textHeight * 0.25f + (lineSpacing - textHeight) / 2;
        int linesPerScreenHalf = (int) (screenHeight / lineSpacing / 2) + 1;
        int currLineIdx = (int) Math.floor(currentPointer) - linesPerScreenHalf + 1;
        float lineY = screenHeight / 2 + ((1 - currentPointer % 1) + 1) * lineSpacing - linesPerScreenHalf * lineSpacing - lineSpacing / 2;
        // Rows run one spacing past the bottom; indices outside the buffer leave blank rows.
        for (; lineY < screenHeight + lineSpacing; lineY += lineSpacing, currLineIdx++) {
            if (sample != null) {
                canvas.drawText(sample, App.pl.lBorder, lineY - lineMargin, p);
            } else if (currLineIdx < App.pl.getBufLength() && currLineIdx >= 0) {
                canvas.drawText(App.pl.getBufLine(currLineIdx), App.pl.lBorder, lineY - lineMargin, p);
            }
        }
        if (App.pl.isSampleMode()) {
            p.setAlpha(100);
            canvas.drawLine(App.pl.lBorder, 0, App.pl.lBorder, screenHeight, p);
            canvas.drawLine(App.pl.rBorder, 0, App.pl.rBorder, screenHeight, p);
        }
    }

    /**
     * Appends "Sam" and "ple" in turn until the text passes the width minus that of "le"; the
     * piece that crosses the limit is kept.
     */
    private String generateSizedSampleLine() {
        float availableWidth = App.pl.rBorder - App.pl.lBorder - p.measureText("le");
        StringBuilder builder = new StringBuilder();
        do {
            builder.append("Sam");
            if (p.measureText(builder.toString()) > availableWidth)
                break;
            builder.append("ple");
            if (p.measureText(builder.toString()) > availableWidth)
                break;
            builder.append(" ");
        } while (true);
        return builder.toString();
    }

    private void drawIntroScreen(Canvas canvas, String ip) {
        Context ctx = getContext();
        String[] helloText = {ctx.getString(R.string.pv_title_1), ctx.getString(R.string.pv_title_2)};
        String[] browserText = {ctx.getString(R.string.pv_1), ST.ipAsHttp(ip), ctx.getString(R.string.pv_2), ctx.getString(R.string.pv_3)};
        String[] noWifiText = {ctx.getString(R.string.pv_4), ctx.getString(R.string.pv_5), ctx.getString(R.string.pv_6)};
        String[] noHintText = new String[]{""};
        String[] hintText = {ctx.getString(R.string.pv_7), ctx.getString(R.string.pv_8), ctx.getString(R.string.pv_9)};

        drawScaledText(helloText, 0.06f, 0.5f, 0.15f, canvas);
        // An empty ip selects the no-network text and a blank hint.
        drawScaledText(ip.equals("") ? noWifiText : browserText, 0.03f, 0.5f, 0.4f, canvas);
        drawScaledText(ip.equals("") ? noHintText : hintText, 0.03f, 0.5f, 0.8f, canvas);
    }

    private void drawScaledText(String[] lines, float scale, float xAlign, float yAlign, Canvas canvas) {
        p.setStyle(Paint.Style.FILL);
        // Size is scale times the mean of virtual width and height; the block is centred on yAlign
        // of the height, and each line starts at xAlign of the leftover width, so 0.5 centres it.
        p.setTextSize((screenHeight + SCREEN_WIDTH) / 2 * scale);
        Paint.FontMetrics m = p.getFontMetrics();
        float lineHeight = m.descent - m.ascent;
        float txtHeight = lines.length * lineHeight;
        float baseline = screenHeight * yAlign - txtHeight / 2 + lineHeight - m.descent;
        for (final String line : lines) {
            float width = SCREEN_WIDTH - p.measureText(line);
            canvas.drawText(line, width * xAlign, baseline, p);
            baseline += lineHeight;
        }
    }

    private void drawCountIn(Canvas canvas) {
        // Alpha drops 5 per frame, so each number shows for 51 frames after setCountIn.
        if (countIn < 1) return;
        canvas.translate(SCREEN_WIDTH / 2, screenHeight / 2);
        p.setAlpha((int) countIn);
        ST.drawCenteredText(canvas, countInTxt, 150, 0, 0, p);
        p.setStrokeWidth(15);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(0, 0, 150, p);
        countIn = countIn - 5;
    }
}
