/*
 * Draws a horizontal slider for an Entity value: a line between two end points with a round knob
 * whose x position and label come from the entity's value. Dragging the knob changes the entity
 * and redraws it, and when the touch ends the current value is sent through App.ss.dispatch() with
 * source UI. setEntity must be called before the first draw. The optional ScrollView is kept from
 * intercepting touches while the knob is being dragged.
 */
package dorravik.ca.remoteprompter.CustomControls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import dorravik.ca.remoteprompter.App;
import dorravik.ca.remoteprompter.R;
import dorravik.ca.remoteprompter.ST;
import dorravik.ca.remoteprompter.Server.Dispatcher;
import dorravik.ca.remoteprompter.Store.Entity;

public class CirSlider extends View{

	private ScrollView sv;


	private Entity e;
	private boolean track;
	
	
	private float ctrX;	
	private float radius;
	/**
	 * Static, so every CirSlider shares this one Paint; onDraw sets its colour, style and stroke
	 * before each use.
	 */
	private static final Paint p = new Paint();
	
	/**
	 * Pixel ends of the track, inset by half the height so the knob fits at either end; e.g. a 400
	 * x 100 view gives 50 and 350.
	 */
	private float left, right;
	
	private final int backColor, foreColor;

	
	public CirSlider(Context ctx, AttributeSet atrs){
		super(ctx,atrs);

		//Read Attributes
		TypedArray typedArray = getContext().obtainStyledAttributes(atrs, R.styleable.CirButton);
		backColor = typedArray.getColor(R.styleable.CirButton_backColor, Color.BLACK); 
		foreColor = typedArray.getColor(R.styleable.CirButton_foreColor,Color.WHITE);
		typedArray.recycle();
	}
	
	
	public void setEntity(Entity e, ScrollView sv){
		
		this.e = e;
		this.sv= sv;
	
		postInvalidate();
	
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		radius = getHeight()/2.2f;
		float fntH = radius*CirButton.FONT_MUL;
		left = getHeight()/2f;
		right = getWidth() - left;
		ctrX = ST.map(e.intValue(), e.min, e.max, left, right);//calculate the center of the circle
		
		float ctrY = getHeight()/2f;

		
		//Draw Line
		p.setAntiAlias(true);
		p.setStrokeWidth(getResources().getDimension(R.dimen.cir_button_line_width));
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setColor(foreColor);
		canvas.drawLine(left, ctrY, right, ctrY,p);
		
		//Draw Circle
		p.setColor(backColor);
		p.setStyle(Paint.Style.FILL);
		canvas.drawCircle(ctrX, ctrY, radius,p);
		p.setColor(foreColor);
		p.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(ctrX, ctrY, radius, p);
		
		//Draw Text
		p.setColor(foreColor);					
		ST.drawCenteredText(canvas, e.stringValue(), fntH, ctrX, ctrY,p);
		
	}
		

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent e) {//drag the knob along the line; release sends the value
		if(e.getAction()==MotionEvent.ACTION_DOWN) { //start tracking only when the knob is touched
			if (ST.isInBounds(e.getX(), ctrX-radius, ctrX+radius)){
				track = true;				
			}
		}
		else if (track && e.getAction()==MotionEvent.ACTION_MOVE){
			int x = Math.round(ST.map(e.getX(), left, right, this.e.min, this.e.max));
			if(x!=this.e.intValue()) {
				this.e.set(x);
				postInvalidate();
			}
		}
		else{
			
			// Any other action, including a move while not tracking, sends the value and ends
			// tracking.
			App.ss.dispatch().setValue(this.e.key, this.e.stringValue(), Dispatcher.SRC.UI);
			track = false;
		}
		// Stops the ScrollView from taking over the drag, but only while tracking.
		if(sv!=null) sv.requestDisallowInterceptTouchEvent(track);
		return true;
	}
	
}
