/*
 * Draws a round indicator whose INDICATE symbol shows live settings read from App.ss: scroll speed
 * in the centre, a repeat mark and a countdown. The static update finds the view by id and
 * forwards to the instance update, which hands type and visibility to setType.
 */
package dorravik.ca.remoteprompter.CustomControls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.ST;

public class CirIndicator extends CirButton
{

   public CirIndicator(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   /**
    * set type and vis, start animation if required
    */
   public void update(CIR type, boolean vis, ANIM anim)
   {
      super.setType(type, vis, anim);
      postInvalidate();
   }

   /**
    * draw INDICATE button - count-down and repeat + scroll_speed indicators
    */
   protected void onCustomDraw(Canvas canvas, float textSize)
   {
      // Non-zero angles draw a 300-degree arc from 150 degrees instead of the full ring, leaving a
      // gap at the right.
      drawBackground(canvas, 150, 300);

      float delta = radius / 4;
      // onDraw returns before drawing when App.ss is null, except in edit mode.
      if (App.ss.getEntity("repeat").stringValue().equals("Y"))    // draw repeat mark
         canvas.drawLine(0, radius, delta, radius - delta, p);

      // Dividing out FONT_MUL makes the speed text one radius high.
      ST.drawCenteredText(canvas, App.ss.getEntity("scroll_speed").stringValue(), textSize / FONT_MUL, 0, 0, p);
      p.setTextSize(textSize / FONT_MUL / 2f);
      String countdown = App.ss.getEntity("countdown").stringValue();
      // A countdown of "0" draws nothing.
      if (!countdown.equals("0"))
         canvas.drawText(countdown, -radius * .8f, radius, p);
   }

   /**
    * update an indicator control
    */
   public static CirIndicator update(Activity activity, int resource, CIR type, boolean vis, ANIM anim)
   {
      if (activity == null) return null;

      // A plain CirButton under this id throws ClassCastException.
      CirIndicator button = activity.findViewById(resource);
      if (button != null) button.update(type, vis, anim);
      return button;
   }
}
