/*
 * A CirButton that draws its background and a centred text label whose size is scaled by a
 * per-button multiplier.
 */
package dorravik.ca.remoteprompter.CustomControls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import dorravik.ca.remoteprompter.ST;

public class CirTxtBtn extends CirButton{

	public CirTxtBtn(Context ctx, AttributeSet atrs){
		super(ctx,atrs);
	}
	
	
	public void setText(String text){
		this.text = text;
		postInvalidate();
	}
	
	
	public String getText(){
		return this.text;
	}
	
	private String text = "";
	private float fontMul = 1f; //user set multiplier on the font size
	@Override
	protected void drawSelectedButton(Canvas canvas) {
		drawBackground(canvas, 0, 0);
		ST.drawCenteredText(canvas, text, radius*FONT_MUL*fontMul, 0, 0, p);
		
	}

	
	/**
	 * Looks up the view by id, so id must name a CirTxtBtn; returns null when act is null or no
	 * view is found.
	 */
	public static CirButton update(Activity act, int id, String text, float fontMul){
		if(act!=null){
			CirTxtBtn but = act.findViewById(id);
			if(but!=null){
				but.setText(text);
				but.fontMul = fontMul;
			}
			return but;
		}
		else return null;
	}
	
}
