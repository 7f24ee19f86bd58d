/*
 * Turns a stock SeekBar a quarter turn. Sizes are swapped when measured and laid out, the canvas
 * is rotated before the base class draws, and touches are mapped to progress by their height. The
 * listener is also kept in a field because onTouchEvent calls it directly, rather than through the
 * base class's drag tracking.
 */
package com.bravevel.rainbow_application_300.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn and dragged vertically, with 0 at the bottom and max at the top. Drags reach the
 * listener with fromUser true; setProgress from code reports false.
 */
public class VerticalSeekBar extends SeekBar {
	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Swapping lets the base class lay out its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Rotating by -90 and shifting by the height puts the start of the horizontal track at the
		// bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.listener = listener;
		super.setOnSeekBarChangeListener(listener);
	}

	/**
	 * The thumb is placed again for the swapped size after every change.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Passing the current size makes onSizeChanged swap it again, so the thumb is placed for
		// the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				getParent().requestDisallowInterceptTouchEvent(true);
				if (listener != null) {
					listener.onStartTrackingTouch(this);
				}
			// ACTION_DOWN falls through here, so the press point also sets progress.
			case MotionEvent.ACTION_MOVE:
				// The height is inverted. Example: with max 100 and height 200, y 50 gives 100 -
				// 25 = 75.
				int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
				progress = Math.max(0, Math.min(getMax(), progress));
				// A move that leaves progress unchanged sends no callback.
				if (progress != getProgress()) {
					setProgress(progress);
					if (listener != null) {
						listener.onProgressChanged(this, progress, true);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (listener != null) {
					listener.onStopTrackingTouch(this);
				}
				break;
		}

		return true;
	}
}
