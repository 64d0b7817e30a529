/*
 * Draws a rectangular colour grid for one hue, mixing brightness along the vertical axis with
 * saturation along the horizontal axis, and marks the chosen point with a small circle. The point
 * is held as fractions pickerX and pickerY from 0 to 1 of the grid size. Callers set it through
 * setColorPicker. Touches move it and report it to the PositionCallback.
 */
package com.evsalix.velocity.trial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.FixedShaderFactory;
import unnamed.PositionCallback;
import unnamed.VerticalControl;

public class ThemeCustomizer_ColorPickerGrid extends View
{


	private Paint paint ;

	
	private PositionCallback changeListener ;
	
	/**
	 * Hue in degrees as taken by Color.HSVToColor; 0 gives red.
	 */
	private float hue = 0 ;
	private float pickerX = 0 ;
	private float pickerY = 0 ;
	
	/**
	 * Recomputed in every onDraw; onTouchEvent uses the values from the last draw to turn touch
	 * positions into fractions.
	 */
	private float gridWidth ;
	private float gridHeight ;

	private int paddingLeft = 0 ;
	private int paddingRight = 0;
	private int paddingTop = 0 ;
	private int paddingBottom = 0 ;

	private Shader gradientShader ;

	public ThemeCustomizer_ColorPickerGrid(Context context, AttributeSet attrs, int defStyle)
	{

		// This constructor leaves the padding fields at 0, so the grid is drawn from the view's
		// top left corner.
		super(context, attrs, defStyle);
	}

	public ThemeCustomizer_ColorPickerGrid(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.paddingLeft = this.getPaddingLeft() ;
		this.paddingRight = this.getPaddingRight() ;
		this.paddingTop = this.getPaddingTop() ;
		this.paddingBottom = this.getPaddingBottom() ;
	}

	public void setResizeListener(VerticalControl resizeListener) 
	{

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		

		gridWidth = getMeasuredWidth() - this.paddingLeft - this.paddingRight ;
		gridHeight = getMeasuredHeight() - this.paddingTop - this.paddingBottom ;
		
		if (this.paint == null)
		{
			this.paint = new Paint() ;
		}
		else
		{
			this.paint.reset() ;
		}
		
		// The vertical gradient runs from black at the top to white at the bottom, and the
		// horizontal one from white to the pure hue. Multiplying them makes the top row black and
		// the bottom right corner the pure hue, e.g. red for hue 0.
		gradientShader = new LinearGradient(0.0f, 0.0f, 0.0f, gridHeight, Color.BLACK, Color.WHITE, Shader.TileMode.CLAMP) ;
        int colorHue = Color.HSVToColor( new float[] {
                hue, 1f, 1f
		} );
        Shader saturationShader = new LinearGradient( 0, 0, gridWidth, 0,
                Color.WHITE, colorHue, Shader.TileMode.CLAMP );
        ComposeShader composeShader = new ComposeShader( gradientShader, saturationShader,
        		PorterDuff.Mode.MULTIPLY) ;
		FixedShaderFactory gridShaderFactory = new FixedShaderFactory(composeShader) ;
		
		// Shifting the canvas by the padding lets the drawable and the circle use grid coordinates
		// starting at 0,0.
		canvas.translate(paddingLeft, paddingTop) ;
		PaintDrawable paintDrawable = new PaintDrawable() ;
		
		paintDrawable.setShape(new RectShape()) ;
		paintDrawable.setShaderFactory(gridShaderFactory) ;
		paintDrawable.setDither(true) ;
		paintDrawable.setBounds(0, 0, (int)gridWidth, (int)gridHeight) ;
		paintDrawable.draw(canvas) ;
		
		// the canvas stays translated, so the circle is placed relative to the grid
		float selectionCircleX = this.pickerX * gridWidth ;
		float selectionCircleY = this.pickerY * gridHeight ;
				
		this.paint.reset() ;
		this.paint.setStyle(Paint.Style.STROKE) ;
		// The top 30 percent of the grid is dark, so the circle is white there and black below.
		this.paint.setColor(this.pickerY < 0.3? Color.WHITE : Color.BLACK) ;
		this.paint.setStrokeWidth(1) ;
		// Circle of radius 10 pixels with a 1 pixel stroke, centred on the selected point.
		canvas.drawCircle(selectionCircleX, selectionCircleY, 10, this.paint) ;
		
		
	}

	public void setHue(float hue)
	{
		this.hue = hue ;
		this.invalidate() ;

	}
	
	public void setColorPicker(float hue, float x, float y)
	{
		this.hue = hue ;
		this.pickerX = x ;
		this.pickerY = y ;
		this.invalidate() ;

	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{		
		super.onSizeChanged(w, h, oldw, oldh) ;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x ;
		float y ;
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP)
		{
			// grid coordinates: the padding is taken off before the clamping
			x = event.getX() - this.paddingLeft ;
			y = event.getY() - this.paddingTop ;

			// Clamping keeps the fractions in 0 to 1. Example: with paddingLeft 10 and gridWidth
			// 200, a touch at x 250 gives 240, is clamped to 200, and pickerX becomes 1.0.
			if (x > this.gridWidth)
	        {
	            x = this.gridWidth;
	        }
	        else if (x < 0)
	        {
	        	x = 0 ;
	        }
			
			if (y > this.gridHeight)
	        {
	        	y = this.gridHeight;
	        }
	        else if (y < 0)
	        {
	        	y = 0 ;
	        }
			
			this.pickerX = x / this.gridWidth ;
			this.pickerY = y / this.gridHeight ;
			
			this.invalidate() ;
			// changeListener must be set through setChangeListener before any touch arrives, as it
			// is called with no null check.
			this.changeListener.onPositionChanged(this.pickerX, this.pickerY) ;
		}
		// Returning true for every event keeps this view receiving the MOVE and UP events that
		// follow a DOWN.
		return true ;
	}

	public void setChangeListener(PositionCallback changeListener) 
	{
		this.changeListener = changeListener ;
	}

}
