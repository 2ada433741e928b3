package dorravik.ca.remoteprompter.CustomControls;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.R;
import dorravik.ca.remoteprompter.ST;

import java.io.FileOutputStream;

/**
 * Round button view that draws one symbol per CIR type, centred on the origin, with an optional
 * entry animation, click flash and slow spin.
 */
public class CirButton extends View
{
   private static final int FRAMES = 20;
   /**
    * Length of one fade pass. Each of the 21 frames sleeps 250 / 20 = 12 ms with integer division,
    * or 125 / 20 = 6 ms when fast.
    */
   private static final int MS = 250;      // animation delay = 250ms
   private static final int FLASH_MS = 250;      // flash delay
   /**
    * Used as a loop count, not milliseconds. 5000 turns at 1000 / 70 = 14 ms each is about 70 s of
    * spinning.
    */
   private static final int R_MS = 5000;   // rotation up to R_MS
   private static final int R_FRAMES = 350;
   /**
    * animProgress runs from P_MIN to P_MAX. P_MAX means fully shown.
    */
   private static final int P_MIN = 1;
   private static final int P_MAX = 100;

   public enum ANIM                              // entry animation
   {NONE, SHRINK_FADE, FLIP, FADE}

   public enum CIR                                // button types
   {
      PLAY, CONFIG, CONNECT, CONNECT_MANUAL, INDICATE, KEYBOARD, POWER,
      EXIT, RESET, QUESTION, PASTE, CLEAR_PASTE,
      CHECKED, UNCHECKED, ROTATE, CHANGE,
      TEXT, STOP, PAUSE, FF, RW, UP, DOWN,
      UPLOAD, PLUS, MINUS, LAUNCH_FG
   }

   /**
    * One Paint shared by every button, so its state carries over between buttons.
    * prepareSelectedButton resets width, cap and style before each draw.
    */
   protected static final Paint p = new Paint();
   public static final float FONT_MUL = 1.1f;       // text size relative to radius

   protected float radius;
   private float animProgress = P_MIN;
   private float bmScale = 1f;              // for saveButtonImage()

   private CIR curType;                     // current button type
   private CIR reqType;                     // requested button type
   private CIR showType;                     // type to draw during animation
   private int backClr;
   private int foreClr;
   private boolean dull;
   private String fcs, bcs;

   private int alphaOn, alphaOff;
   private RotateThread rotateThread;
   private AnimateThread animateThread;
   private ANIM curAnim = ANIM.NONE;

   /**
    * Boxed so null can mean no pending request. It is null together with reqType.
    */
   private Boolean reqVis;
   private boolean curVis;
   private boolean flashing;
   private int rotate;


   public CirButton(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CirButton);
      // Either is null when the attribute is absent, and ST then supplies the colour.
      fcs = a.getString(R.styleable.CirButton_foreColor);
      bcs = a.getString(R.styleable.CirButton_backColor);
      a.recycle();
   }

   /**
    * set button type - start animation if required
    */
   public synchronized void setType(CIR type, boolean vis, ANIM anim)
   {
      // Called before the early returns so that a repeated request still redraws.
      postInvalidate();
      // The same request is already animating, so it is not restarted.
      if (type == reqType && vis == reqVis) return;               // same as previously requested
      if (type == curType && vis == curVis && showType == null) return;  // no change

      // On the first call there is no old symbol to animate out of.
      if (curType == null)
      {
         curType = type;
         anim = ANIM.NONE;                               // setting type for the first time, just show it without animation
      }

      // The old thread stops at its next discard check, after at most one frame sleep.
      if (animateThread != null) animateThread.discard = true;  // cancel pending animation

      curAnim = anim;                                    // entry animation
      if (curAnim == ANIM.NONE)                          // just show it
      {
         // Clearing the pending request lets a later request equal to it be applied again.
         reqType = null; reqVis = null;                  // show immediately
         showType = null;                                // not the symbol of a cancelled animation
         curType = type;
         curVis = vis;
         setVisible(curVis);
      }
      else                                               // animate in
      {
         reqType = type;                                 // show button on next update
         reqVis = vis;
         animateThread = new AnimateThread();            // animates the button
         animateThread.start();
      }
   }

   /**
    * draw with reduced alpha when dull
    */
   public void setDull(boolean dull)
   {
      if (this.dull == dull) return;

      this.dull = dull;
      postInvalidate();
   }

   /**
    * set the button rotation.  cancels any pending rotation
    */
   public void setSpinning(boolean rotating)
   {
      // A timeout of 0 ends the old thread's loop on its next check.
      if (rotateThread != null) rotateThread.timeout = 0;         // cancel previous request
      if (rotating)                                            // start slow rotating
      {
         rotateThread = new RotateThread();
         rotateThread.start();
      }
      else
      {
         // Resets the angle. onDraw applies it only on the next redraw.
         rotate = 0;                                          // stop
         rotateThread = null;
      }
   }

   @Override
   public boolean performClick()
   {
      // While flashing, drawBackground draws the outer ring in cir_flash for FLASH_MS.
      flashing = true;
      invalidate();

      Handler handler = new Handler();
      handler.postDelayed(new Runnable()
      {
         public void run()
         {
            flashing = false;
            invalidate();
         }
      }, FLASH_MS);

      return super.performClick();
   }

   /**
    * generate button image for widget
    */
   public void saveButtonImage(CIR type, int size, String foreClr, String backClr, FileOutputStream out)
   {
      showType = type;
      bcs = backClr;
      fcs = foreClr;
      // With this scale, lineSize gives a dimen in units of cir_button_1dp. For example, 6 px / 3
      // px gives a 2 px line in the bitmap.
      bmScale = 1f / getResources().getDimension(R.dimen.cir_button_1dp);      // dp per pixel
      if (size < 25) bmScale *= 0.5f;                                          // small image

      if (size > 500) bmScale *= 8;                                            // scale up

      Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

      Canvas c = new Canvas(bm);
      prepareSelectedButton(c, size);
      drawSelectedButton(c);

      // PNG is lossless, so the quality value 90 has no effect.
      bm.compress(Bitmap.CompressFormat.PNG, 90, out);
   }

   protected void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);
      if (App.finishing || App.ss == null && !isInEditMode()) return;   // no colours to draw with

      prepareSelectedButton(canvas, getWidth());
      drawSelectedButton(canvas);
   }

   protected void prepareSelectedButton(Canvas canvas, int width)
   {
      // Leaves a margin for the ring stroke. A width of 110 gives radius 50, with 5 px to each
      // edge.
      radius = width / 2.2f;
      alphaOn = 255;
      alphaOff = 120;
      // Centring before rotating makes the spin turn about the button centre.
      canvas.translate(width / 2f, width / 2f);      // centre the drawing
      canvas.rotate(rotate);

      if (isInEditMode())                               // display sample button
      {
         drawBackground(canvas, 290, 320);
      }
      else if (App.ss == null) return;          // controls are visible in the background

      switch (curAnim)                               // animate entry
      {
         case FLIP:
            // The lower bound stays above 0, so the canvas is never scaled to zero width.
            float m = ST.map(animProgress, P_MIN, P_MAX, 0.001f, 1f);          // map value into scale range
            canvas.scale(m, 1f);
            break;

         // Shrinks from 0.8 to full size and then falls through to also fade.
         case SHRINK_FADE:
            m = ST.map(animProgress, P_MIN, P_MAX, 0.8f, 1f);                  // map value into scale range
            canvas.scale(m, m);
         case FADE:                                                      // fall through

            // At P_MIN alpha is 0, and at P_MAX it is the full alphaOn or alphaOff.
            alphaOn = (int) ST.map(animProgress, P_MIN, P_MAX, 0, alphaOn);        // scale the alpha setting
            alphaOff = (int) ST.map(animProgress, P_MIN, P_MAX, 0, alphaOff);
            break;
      }

      foreClr = fcs == null ? ST.foreColor(this) : Color.parseColor(fcs);
      backClr = bcs == null ? ST.backColor(this) : Color.parseColor(bcs);

      p.setAntiAlias(true);
      p.setStrokeWidth(lineSize(R.dimen.cir_button_line_width));
      p.setStrokeCap(Paint.Cap.ROUND);
      p.setStyle(Paint.Style.FILL);
   }

   protected void drawSelectedButton(Canvas canvas)
   {
      // showType overrides curType during an animation and for saveButtonImage.
      CIR type = showType != null ? showType : curType;
      float textSize = radius * FONT_MUL;
      String text;

      if (type == null) return;

      switch (type)                                              // draw symbols
      {
         case EXIT:
            drawCrossedLines(canvas, 45, true);
            break;

         case QUESTION:
         case RESET:
         case TEXT:
         case LAUNCH_FG:
            text = type == CIR.RESET ? "!" : type == CIR.QUESTION ? "?" : "T";
            drawTextButton(canvas, text, textSize);
            break;

         case KEYBOARD:
            drawKeyboard(canvas);
            break;

         case PLAY:
            drawPlay(canvas);
            break;

         case POWER:
            drawPower(canvas);
            break;

         case CONFIG:
            drawConfig(canvas);
            break;

         case CONNECT:
            drawConnect(canvas, false);
            break;

         case CONNECT_MANUAL:
            drawConnect(canvas, true);
            break;

         // The base class draws nothing here, not even the background. Subclasses draw in
         // onCustomDraw.
         case INDICATE:
            onCustomDraw(canvas, textSize);
            break;

         case CLEAR_PASTE:
         case PASTE:
            drawPaste(canvas, type == CIR.CLEAR_PASTE, false);
            break;

         case UNCHECKED:
         case CHECKED:
            drawChecked(canvas, type == CIR.CHECKED);
            break;

         case CHANGE:
            drawBackground(canvas, 0, 0);
            drawInnerArrowButton(canvas, 112, 140, radius * .55f, false);
            drawInnerArrowButton(canvas, 292, 140, radius * .55f, false);
            break;

         case ROTATE:
            drawBackground(canvas, 0, 0);
            drawInnerArrowButton(canvas, 0, 310, radius * .55f, true);
            break;

         case PAUSE:
            drawPauseStop(canvas, true);
            break;

         case STOP:
            drawPauseStop(canvas, false);
            break;

         case RW:
         case FF:
         case UP:
         case DOWN:
            // FF points right. The others rotate clockwise on screen: DOWN 90, RW 180, UP 270.
            int rot = type == CIR.FF ? 0
               : type == CIR.RW ? 180
               : type == CIR.UP ? 270
               : 90;

            drawTrianglesRotated(canvas, rot);
            break;

         case UPLOAD:
            drawPaste(canvas, false, true);
            break;

         case PLUS:
         case MINUS:
            drawCrossedLines(canvas, 0, type == CIR.PLUS);
            break;
      }
   }

   /**
    * angleStart and angleSweep of 0 draw the full outer ring
    */
   protected void drawBackground(Canvas canvas, int angleStart, int angleSweep)
   {
      p.setColor(backClr);                                       // draw solid circle
      p.setAlpha(120);
      canvas.drawCircle(0, 0, radius, p);

      p.setStyle(Paint.Style.STROKE);                                        // draw outer ring
      p.setColor(flashing ? getResources().getColor(R.color.cir_flash) : foreClr);
      p.setAlpha(alphaOn);

      if (angleStart == 0 && angleSweep == 0)
         canvas.drawCircle(0, 0, radius, p);
      else
      {
         RectF frame = new RectF(-radius, -radius, radius, radius);
         canvas.drawArc(frame, angleStart, angleSweep, false, p);
      }

      // Symbol drawers rely on this exit state: stroke style, foreground colour, and dull alpha
      // when dull.
      p.setColor(foreClr);
      p.setAlpha(dull ? alphaOff : alphaOn);
   }

   private void drawInnerArrowButton(Canvas canvas, int start, int sweep, float radius, boolean wantHead)
   {
      // The arrow line starts at 90% of the end angle. For example, 112 + 140 = 252 gives 227
      // (226.8 rounded).
      int arrowEndAngle = start + sweep, arrowStartAngle = Math.round(arrowEndAngle * .9f);
      RectF oval = new RectF(-radius, -radius, radius, radius);

      canvas.drawArc(oval, start, sweep, false, p);    // arc of circle
      PointF e = ST.xyFromRadiusAngle(radius, arrowEndAngle);
      PointF b = ST.xyFromRadiusAngle(radius * .6f, arrowStartAngle);

      canvas.drawLine(e.x, e.y, b.x, b.y, p);                                        // line towards centre of circle
      if (wantHead)
      {
         int arrowHeadAngle = arrowStartAngle + 8;
         // The head is 8 degrees further round, at 1.4 times the radius, so it crosses outside the
         // arc.
         PointF h = ST.xyFromRadiusAngle(radius * 1.4f, arrowHeadAngle);
         canvas.drawLine(e.x, e.y, h.x, h.y, p);
      }
   }

   private void drawTextButton(Canvas canvas, String text, float textSize)
   {
      drawBackground(canvas, 0, 0);
      ST.drawCenteredText(canvas, text, textSize, 0, 0, p);
   }

   private void drawCrossedLines(Canvas canvas, int rotateDegrees, boolean both)
   {
      drawBackground(canvas, 0, 0);

      float len = radius * .5f;                      // diagonal boundary
      // Adding 45 turns the "/" stroke horizontal for MINUS and the X into a plus for PLUS. With
      // EXIT's 45 the X is turned 90 degrees and stays an X.
      canvas.rotate(rotateDegrees + 45);             // optional for plus sign
      canvas.drawLine(-len, len, len, -len, p);
      if (both)
         canvas.drawLine(-len, -len, len, len, p);
   }

   /**
    * draw power symbol - arc with vertical line
    */
   private void drawPower(Canvas canvas)
   {
      drawBackground(canvas, 0, 0);
      float size = radius * .4f;                     // arc boundary
      RectF rect = new RectF(-size, -size, size, size);
      // From 300 through 600 (240), leaving a 60 degree gap centred on the top for the vertical
      // line.
      canvas.drawArc(rect, 300, 300, false, p);
      canvas.drawLine(0, -size * 1.2f, 0, -size * .4f, p);
   }

   private void drawChecked(Canvas canvas, boolean checked)
   {
      drawBackground(canvas, 0, 0);
      // The line drawn next is shared by the tick and the cross.
      float len = radius * .25f, delta = len * 0.99f;                      // diagonal boundary (delta is to mitre corners)
      canvas.drawLine(len, -len, -len, len, p);

      if (checked)                                   // tick box
      {
         canvas.drawLine(-len, len, -len - delta * 0.3f, len - delta, p);
      }
      else                                           // cross box
      {
         canvas.drawLine(-len, -len, len, len, p);
      }
   }

   private void drawTrianglesRotated(Canvas canvas, int rotateDeg)
   {
      // The full ring is unchanged by this rotation, so only the triangles turn.
      canvas.rotate(rotateDeg);                      // rotate image before drawing button

      drawBackground(canvas, 0, 0);

      float offset = radius * .275f;
      drawTriangleAt(canvas, offset, false);

      // The second triangle is filled with the background colour, so it hides the part of the
      // first that it overlaps.
      offset = -radius * .125f;                    // inset
      drawTriangleAt(canvas, offset, false);
   }

   private void drawPlay(Canvas canvas)
   {
      drawBackground(canvas, 0, 0);

      float offset = radius * .1f;
      drawTriangleAt(canvas, offset, true);
   }

   /**
    * draw triangle, with optional fill
    */
   private void drawTriangleAt(Canvas canvas, float offsetX, boolean fill)
   {
      float h = radius * .35f, w = h * 0.75f;

      // The thin width stays set for the rest of this draw.
      p.setStrokeWidth(lineSize(R.dimen.cir_button_line_width_thin));      // use thin lines

      Path path = new Path();
      path.moveTo(-w + offsetX, -h);
      path.lineTo(w + offsetX, 0);
      path.lineTo(-w + offsetX, h);
      path.close();

      p.setColor(fill ? foreClr : backClr);
      p.setStyle(Paint.Style.FILL_AND_STROKE);
      canvas.drawPath(path, p);

      if (!fill)
      {
         p.setColor(foreClr);
         p.setStyle(Paint.Style.STROKE);
         canvas.drawPath(path, p);
      }
   }

   private void drawPauseStop(Canvas canvas, boolean drawPause)
   {
      drawBackground(canvas, 0, 0);

      float offset = radius * 0.3f, gap = offset / 3;
      p.setStyle(Paint.Style.FILL_AND_STROKE);
      canvas.drawRect(-offset, -offset, offset, offset, p);

      // Paint.setColor also resets alpha, to the alpha of backClr.
      p.setColor(backClr);
      if (drawPause)
         canvas.drawRect(-gap, -offset * 1.1f, gap, offset * 1.1f, p);
   }

   /**
    * draw page of sheet music, optionally with a cross or an up arrow
    */
   private void drawPaste(Canvas canvas, boolean clear, boolean uploading)
   {
      final int LINES = 6;

      float h = radius * .45f, w = radius * .35f;
      float pageH = h * .6f, pageW = w * .6f;

      drawBackground(canvas, 0, 0);

      p.setStrokeWidth(lineSize(R.dimen.cir_button_line_width_thin));   // use thin lines

      // inc = h / 3. The loop then draws lines at 0.6h, 0.27h, -0.07h and -0.4h, so four lines in
      // all.
      float y, inc = h * 2 / LINES;
      canvas.drawLine(w, h, w, -h, p);         // page edge
      canvas.drawLine(-w, h, -w, -h, p);       // page edge
      canvas.drawLine(-w, h, w, h, p);         // page bottom
      canvas.drawLine(-w, -h, w, -h, p);       // page top

      if (clear)
      {
         float cross = radius * .15f;
         canvas.drawLine(cross, cross, -cross, -cross, p);          // cross
         canvas.drawLine(cross, -cross, -cross, cross, p);
      }
      else if (uploading)
      {
         float tip1 = pageW * .8f;
         canvas.drawLine(0, -pageH, 0, pageH, p);                   // vert up arrow
         canvas.drawLine(0, -pageH, tip1, -pageH + tip1, p);
         canvas.drawLine(0, -pageH, -tip1, -pageH + tip1, p);
      }
      else
         for (y = pageH; y > -pageH; y -= inc)                             // music lines
            canvas.drawLine(pageW, y, -pageW, y, p);
   }

   private void drawConfig(Canvas canvas)
   {
      float w = radius * .4f, gap = radius * .3f;

      drawBackground(canvas, 0, 0);
      canvas.drawLine(-w, -gap, w, -gap, p);           // slider lines
      canvas.drawLine(-w, gap, w, gap, p);
      canvas.drawLine(-w, 0, w, 0, p);
   }

   private void drawConnect(Canvas canvas, boolean manual)
   {
      float delta = -radius * .3f, r = radius * .35f;

      drawBackground(canvas, 0, 0);
      canvas.drawLine(delta, delta, -delta, -delta, p);
      RectF rect = new RectF(delta - r, delta - r, delta + r, delta + r);
      // The 60 degree gaps of the two links, centred on 45 and 225 degrees, face each other across
      // the centre.
      canvas.drawArc(rect, 60 + 15, 300, false, p);

      RectF rect2 = new RectF(-delta - r, -delta - r, -delta + r, -delta + r);
      if (manual) p.setAlpha(alphaOff);                // broken link
      canvas.drawArc(rect2, 240 + 15, 300, false, p);
   }

   private void drawKeyboard(Canvas canvas)
   {
      drawBackground(canvas, 0, 0);
      float len = radius * .5f, w = radius * .02f, wDiv2 = w / 2, gap = radius * .3f;

      p.setStrokeCap(Paint.Cap.SQUARE);
      p.setStyle(Paint.Style.FILL_AND_STROKE);
      // A step of len / 2 places columns at -len, -len/2, 0, len/2 and len.
      for (float x = -len; x <= len; x += len * 2 / 4)
      {
         canvas.drawRect(x - w, gap - wDiv2, x + w, gap + wDiv2, p);
         canvas.drawRect(x - w, -wDiv2, x + w, wDiv2, p);
         canvas.drawRect(x - w, -gap - wDiv2, x + w, -gap + wDiv2, p);
      }
   }

   /**
    * to be overridden - default does nothing
    */
   protected void onCustomDraw(Canvas canvas, float textSize)
   {
   }

   // ================================================ animation ============================================

   /**
    * thread to transition from old to new button
    */
   private class AnimateThread extends Thread
   {
      boolean discard;     // set to cancel this animation
      // The request, copied while setType holds the lock, so a newer request can't change it.
      private final CIR type = reqType;
      private final boolean vis = reqVis;

      public void run()
      {
         // The old symbol fades out when the type changes or the button is being hidden. The new
         // symbol fades in only when the button is to be visible.
         boolean needsForeAnim = type != curType;
         boolean needsBackAnim = needsForeAnim || !vis;
         boolean needsShowAtEnd = !needsForeAnim && vis;

         if (needsBackAnim)                                   // hide button to be replaced
         {
            synchronized (CirButton.this)                     // setType holds the same lock
            {
               // A newer request owns the fields now, so this thread leaves them alone.
               if (discard) return;
               showType = curType;                            // show current until animate out complete
            }
            animate(false, needsForeAnim);                    // fade out, fast if changing button
         }

         if (needsForeAnim && vis || needsShowAtEnd)
         {
            synchronized (CirButton.this)
            {
               if (discard) return;
               showType = type;
               setVisible(true);
            }
            animate(true, needsForeAnim);                     // fade in, fast if changing button
         }

         synchronized (CirButton.this)
         {
            if (discard) return;

            showType = null;
            curType = type;                              // complete transition
            curVis = vis;
            reqType = null; reqVis = null;
            setVisible(curVis);
         }
      }

      /**
       * animate button
       *
       * @param dir  true fades in, false fades out
       * @param fast halves animation time
       */
      private void animate(boolean dir, boolean fast)
      {
         // Runs f from 20 down to 0 inclusive, which is 21 frames. Fading in maps 0..20 onto
         // P_MIN..P_MAX.
         for (int f = FRAMES; ; f--)
         {
            animProgress = ST.map(dir ? FRAMES - f : f, 0, FRAMES, P_MIN, P_MAX);

            postInvalidate();
            try
            {
               Thread.sleep(MS / (fast ? 2 : 1) / FRAMES);
            }
            catch (Exception ignored)
            {
            }

            if (discard) return;

            if (f == 0) return;                             // all frames drawn
         }
      }
   }

   /**
    * set button visible and refresh
    */
   private void setVisible(final boolean vis)
   {
      // Posted because this is called from AnimateThread and visibility must change on the UI
      // thread. INVISIBLE keeps the layout space.
      post(new Runnable()
      {
         public void run()
         {
            setVisibility(vis ? VISIBLE : INVISIBLE);
            postInvalidate();
         }
      });
   }

   /**
    * line size in pixels for saveButtonImage() - adjust because dimen is not 1 pixel in saved image
    */
   private float lineSize(int resource)
   {
      // bmScale is 1 unless saveButtonImage has set it.
      return getResources().getDimension(resource) * bmScale;
   }

   /**
    * thread to rotate button
    */
   private class RotateThread extends Thread
   {
      private int timeout = R_MS;

      public void run()
      {
         while (timeout-- > 0)                              // rotate until timeout runs out or is cancelled
         {
            // Rotation pauses while an animation shows another symbol. The angle grows without
            // wrapping, up to 10000 degrees.
            if (showType == null)
               rotate += 2;

            postInvalidate();
            try
            {
               Thread.sleep(1000 / 70);      // delay until next rotate
            }
            catch (Exception ignored)
            {
            }
         }
      }
   }

   /**
    * update a button control
    */
   public static CirButton update(Activity activity, int resource, CIR type, boolean vis, ANIM anim)
   {
      if (activity == null) return null;

      // A view of another type under this id throws ClassCastException. The result is null when
      // the id is not found.
      CirButton button = activity.findViewById(resource);
      if (button != null) button.setType(type, vis, anim);
      return button;
   }
}
