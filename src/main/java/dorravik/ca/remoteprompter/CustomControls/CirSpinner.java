/*
 * Shows a vertical, wheel-style picker over another view: show() takes the items, a click listener
 * and the calling view, then sizes and places a capsule around that view. Dragging inside sets a
 * fractional line index, curLine. On release a MomentumThread keeps calling doCalculations, which
 * decays momentum, eases curLine toward a whole index and clamps it, while onDraw draws the item
 * column. A touch outside counts as a click: the listener receives this view and the spinner hides
 * itself. curLine and momentum are written by both the UI thread and the momentum thread.
 */
package dorravik.ca.remoteprompter.CustomControls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import dorravik.ca.remoteprompter.R;
import dorravik.ca.remoteprompter.ST;

public class CirSpinner extends View {

	private final VelocityTracker tracker = VelocityTracker.obtain();
	public CirSpinner(Context ctx, AttributeSet atrs){
		super(ctx,atrs);

		//Read Attributes
		TypedArray typedArray = getContext().obtainStyledAttributes(atrs, R.styleable.CirButton);
		backColor = typedArray.getColor(R.styleable.CirButton_backColor, Color.BLACK); 
		foreColor = typedArray.getColor(R.styleable.CirButton_foreColor,Color.WHITE);
		
		typedArray.recycle();
	}

	public void show(String[] items, View.OnClickListener c, View v){
		this.values = items;
		this.clickListener = c;
		this.callingView = v;
		// If the calling button's text matches an item, the spinner starts on that item, and the
		// last match wins; otherwise curLine keeps its previous value.
		if(callingView instanceof CirTxtBtn){
			for(int i=0;i<items.length;i++){
				if(((CirTxtBtn)callingView).getText().equals(items[i])){
					this.curLine = i;
				}
			}
		}
		
		this.setVisibility(VISIBLE);
		doCalculations();
	}
	
	public View callingView(){
		return callingView;
	}
	
	public String getText(){
		// Adding .5 and then truncating rounds a non-negative curLine to the nearest index, e.g.
		// 2.6 gives 3 and 2.4 gives 2; the clamp keeps the index inside values.
		int index = ST.constrain((int)(curLine + .5f),0, values.length -1);
		return values[index];
	}
	
	@Override
	public boolean performClick() {
		super.performClick();
		if(clickListener != null){ 
			clickListener.onClick(this);
		}
		this.setVisibility(GONE);
		return true;
	}
	
	private boolean touchInProgress = false;
	private float startY,startCl; //start y & start line
	private float velocity;
	
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float yDiff = e.getY()-startY;
		// A touch that begins outside a band of 3×width on either side of the centre counts as one
		// click. It runs the listener and hides the spinner; the rest of that touch is passed over.
		if(e.getAction() == MotionEvent.ACTION_DOWN ? !controlTouched(e,width*3) : !touchInProgress){
			if(e.getAction() == MotionEvent.ACTION_DOWN) performClick();
			return true;
		}
		else{
			switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:{
					touchInProgress = true;
					tracker.clear();
					tracker.addMovement(e);
					startY = e.getY();
					startCl = curLine;
					momentum = 0;
					velocity = 0;
					return true;
				}
				case MotionEvent.ACTION_MOVE:{
					tracker.addMovement(e);
					tracker.computeCurrentVelocity(1);
					velocity = tracker.getYVelocity()*-1f*.15f;
					momentum = 0;
					postInvalidate();
					// yDiff is measured from the DOWN point and applied to startCl, so each move
					// sets curLine outright rather than adding to it; linesPerScreen is the value
					// left by the last onDraw.
					curLine = startCl - ST.map(yDiff, -height,height,-linesPerScreen,linesPerScreen);
					return true;
				}
				case MotionEvent.ACTION_UP:{
					touchInProgress = false;
					restartMomentumThread();
					momentum = velocity/dp;
					return true;	
				}				
			}
		}		
		return super.onTouchEvent(e);
	}

	
	private static final Paint p = new Paint();	
	private float ctrX,ctrY;
	private float width,height;
	private float curLine;
	private float linesPerScreen;
	private final int backColor, foreColor;
	private View callingView;
	private View.OnClickListener clickListener;
	private final int[] callingXY = new int[2];
	private String[] values;
	private static final float FONT_MUL = 1.6f;
	private float inHeight;
	private final float dp = getResources().getDimension(R.dimen.cir_button_1dp);

	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(callingView==null||values==null) return;
		
		p.setAntiAlias(true);
		p.setStrokeWidth(getResources().getDimension(R.dimen.cir_button_line_width));
		p.setColor(foreColor);
		p.setAlpha(80);
		canvas.drawRect(0,0,getWidth(),getHeight(),p);
		p.setAlpha(255);
		
		//The outlined shape
		Path path = new Path();
		path.moveTo(ctrX-width, ctrY+inHeight);
		path.lineTo(ctrX-width, ctrY-inHeight);
		RectF rect = new RectF(ctrX-width, ctrY-height, ctrX+width, ctrY-inHeight);
		path.arcTo(rect, 180, 180);
		path.lineTo(ctrX+width, ctrY+inHeight);
		rect = new RectF(ctrX-width, ctrY+inHeight, ctrX+width, ctrY+height);
		path.arcTo(rect, 0, 180);
		path.close();					
		drawPath(canvas, backColor, Paint.Style.FILL, path);
		drawPath(canvas, foreColor, Paint.Style.STROKE, path);		

	
		// Order matters: an opaque circle, then the column text clipped to the capsule, then a
		// partly transparent circle that dims the text behind the centre, its outline, and the
		// selected item on top.
		drawOuterCircle(canvas, backColor, Paint.Style.FILL, 255);

		p.setColor(foreColor);
		p.setStyle(Paint.Style.STROKE);
		drawColumnText(canvas, width*.9f,width, path);

		drawOuterCircle(canvas, backColor, Paint.Style.FILL, 220);
		drawOuterCircle(canvas, foreColor, Paint.Style.STROKE, 255);

		ST.drawCenteredText(canvas, getText(), width*FONT_MUL, ctrX, ctrY, p);


	}
	
	private void drawColumnText(Canvas canvas, float fontHeight, float lineHeight, Path path){
		linesPerScreen = height/lineHeight;
		// The first row sits linesPerScreen rows above curLine, and delta shifts every row by the
		// fractional part; e.g. curLine 2.3 with lineHeight 50 puts row 2 15 px above ctrY.
		int line = Math.round(curLine - linesPerScreen);
		float delta = (Math.round(curLine) - curLine)*lineHeight;
		float startY = ctrY-height + delta;
		canvas.save();
		canvas.clipPath(path);				
		while(line<curLine + linesPerScreen+1){
			if(line>=0 && line<values.length){	
				ST.drawCenteredText(canvas, values[line], fontHeight, ctrX, startY, p);
			}
			line++;
			startY += lineHeight;
		}
		canvas.restore();

	}

	private void drawPath(Canvas canvas, int color, Paint.Style style, Path path){
		p.setColor(color);
		p.setStyle(style);
		canvas.drawPath(path, p);
	
	}
	
	private void drawOuterCircle(Canvas canvas, int color,Paint.Style style, int tp){
		p.setColor(color);
		p.setAlpha(tp);
		p.setStyle(style);
		canvas.drawCircle(ctrX, ctrY, width*1.5f, p);
		p.setAlpha(255);
	}
	
	private boolean controlTouched(MotionEvent e, float tolP){
		float x = e.getX();
		 //tolerance for pressing buttons
		return ST.isInBounds(x, ctrX-tolP, ctrX+tolP);
	
	}
	
	
	//-------Do Calculations and Thread---------//
	private float momentum;
	
	private MomentumThread momentumThread;
		
	private void doCalculations(){
		callingView.getLocationOnScreen(callingXY);
		// The geometry follows the calling view on each call: e.g. a 100 x 100 button gives width
		// 50, height 400 and inHeight 300.
		ctrY = callingXY[1] + (callingView.getHeight()/2f);
		ctrX = callingXY[0] + (callingView.getWidth()/2f);
		width = callingView.getWidth()/2f;
		height = callingView.getHeight()*4f;
		inHeight = height - (width*2);
		float delta = curLine-(int)(curLine+.5f);
		//sample physics
		momentum = momentum>0.01||momentum<-0.01 ? momentum*0.99f : 0;
		if(!touchInProgress){
			curLine += delta*-.05f;
		}
		curLine += momentum;
		curLine = ST.constrain(curLine, 0, values.length-1);
	}

	
	private class MomentumThread extends Thread {
		/**
		 * At most 800 ticks of about 10 ms each, so a fling runs for roughly eight seconds unless
		 * cancelled; cancelled is volatile so the flag set by the UI thread is seen.
		 */
		private int timeout = 800;
		private volatile boolean cancelled;
		@Override
		public void run() {
			while(!cancelled && timeout-- > 0){
				//sample physics
				doCalculations();
				postInvalidate();
				try {
					sleep(10);
				} catch (Exception e) {}
			}
		}
	}


	private void restartMomentumThread(){
		// Cancelling the old thread makes it exit after its current tick.
		if(momentumThread!=null) momentumThread.cancelled = true;
		momentumThread = new MomentumThread();
		momentumThread.start();
	}

}
