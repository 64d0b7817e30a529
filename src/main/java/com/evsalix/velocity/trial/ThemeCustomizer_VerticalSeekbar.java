package com.evsalix.velocity.trial;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import unnamed.VerticalControl;

/**
 * SeekBar turned upright: it is measured and drawn rotated by -90 degrees, so its progress drawable
 * runs from the bottom (0) to the top (max), and a touch sets the progress from its height.
 */
public class ThemeCustomizer_VerticalSeekbar extends SeekBar implements VerticalControl {

	public ThemeCustomizer_VerticalSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThemeCustomizer_VerticalSeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	/**
	 * The thumb is placed for the rotated size, so it is laid out again after each change.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	/**
	 * The top edge gives max and the bottom edge 0. For example, with max 359 and a height of 360,
	 * a touch at y = 90 gives 359 - 89 = 270.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
			setProgress(Math.max(0, Math.min(getMax(), progress)));
			break;
		}
		return true;
	}
}
