/*
 * Turns drags into a rotation angle held between minAngle and maxAngle, and draws the knob bitmap
 * rotated by that angle. onTouchEvent records the finger's angle on press and adds each move's
 * change to currentAngle through setRotorAngle. setRotorAngle clamps the angle, redraws and calls
 * listener.onRotate; release calls onRelease. The bitmap comes from the BitmapProvider, built on
 * each size change or on first draw. setCurrentAngle moves the drawing only.
 */
package com.bravevel.rainbow_application_300.usuraknob;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravevel.rainbow_application_300.R;
import com.bravevel.rainbow_application_300.usuraknob.listener.EmptyKnobListener;
import com.bravevel.rainbow_application_300.usuraknob.listener.KnobListener;
import com.bravevel.rainbow_application_300.usuraknob.model.BitmapProvider;
import com.bravevel.rainbow_application_300.usuraknob.model.DrawableBitmapProvider;

/**
 * Knob turned by dragging around its centre. Angles are in degrees, clockwise, 0 pointing up;
 * the image is drawn rotated by the current angle.
 */
public class KnobView extends View {
	private float minAngle, maxAngle, startingAngle, currentAngle;
	/**
	 * The finger's last angle from angleOf. Each move adds only the change since this angle, so
	 * the knob turns relative to where it was and doesn't jump to the finger.
	 */
	private float touchAngle;

	/**
	 * Starts as an EmptyKnobListener, so onRotate and onRelease can be called before setListener
	 * without a null check.
	 */
	private KnobListener listener = new EmptyKnobListener();
	private BitmapProvider bitmapProvider;
	private Paint paint;

	public KnobView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KnobView);
		minAngle = typedArray.getFloat(R.styleable.KnobView_minAngle, -135);
		maxAngle = typedArray.getFloat(R.styleable.KnobView_maxAngle, 135);
		// The default reads minAngle, which is loaded one line earlier, so a knob without this
		// attribute starts at its lower limit.
		startingAngle = typedArray.getFloat(R.styleable.KnobView_startingAngle, minAngle);
		bitmapProvider = new DrawableBitmapProvider(typedArray.getResourceId(R.styleable.KnobView_knobSrc, R.drawable.knob));
		typedArray.recycle();

		currentAngle = startingAngle;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	/**
	 * Angle of the point around the view's centre, clockwise from the right.
	 */
	private float angleOf(MotionEvent event) {
		// atan2 takes y first and screen y grows downward. A point straight above the centre gives
		// -90, and one to the left gives 180 or -180.
		return (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Stops a scrolling parent from taking over the gesture partway through a turn.
				getParent().requestDisallowInterceptTouchEvent(true);
				touchAngle = angleOf(event);
				break;
			case MotionEvent.ACTION_MOVE:
				float angle = angleOf(event);
				float delta = angle - touchAngle;
				// A move across the left side jumps by 360 degrees in atan2.
				if (delta > 180) {
					delta -= 360;
				} else if (delta < -180) {
					delta += 360;
				}
				touchAngle = angle;
				// Clamping happens in setRotorAngle. Dragging past a limit holds the knob there
				// and drops the excess, so turning back moves the knob at once.
				setRotorAngle(currentAngle + delta);
				break;
			case MotionEvent.ACTION_UP:
				listener.onRelease(currentAngle, this);
				break;
		}

		// Consumes every action, including ones not handled above, so the rest of the gesture
		// keeps arriving here.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Rebuilds the image at the new size. A zero size leaves no bitmap, and onDraw tries
		// again.
		bitmapProvider.createBitmap(getContext(), w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A missing bitmap is built here; if the size is still zero, nothing is drawn.
		if (!bitmapProvider.hasBitmap() && bitmapProvider.createBitmap(getContext(), getWidth(), getHeight()) == null) {
			return;
		}

		canvas.save();
		// Rotating about the centre turns the image in place. restore undoes the rotation for
		// anything drawn later.
		canvas.rotate(currentAngle, getWidth() / 2f, getHeight() / 2f);
		canvas.drawBitmap(bitmapProvider.getBitmap(), 0, 0, paint);
		canvas.restore();
	}

	public void setListener(KnobListener listener) {
		this.listener = listener;
	}

	public float getMinAngle() {
		return minAngle;
	}

	/**
	 * Changing a limit doesn't re-clamp currentAngle. The new range applies from the next
	 * setRotorAngle.
	 */
	public void setMinAngle(float minAngle) {
		this.minAngle = minAngle;
	}

	public float getMaxAngle() {
		return maxAngle;
	}

	public void setMaxAngle(float maxAngle) {
		this.maxAngle = maxAngle;
	}

	public float getStartingAngle() {
		return startingAngle;
	}

	public void setStartingAngle(float startingAngle) {
		this.startingAngle = startingAngle;
	}

	public float getCurrentAngle() {
		return currentAngle;
	}

	/**
	 * Only stores the angle for drawing; the listener is not told.
	 */
	public void setCurrentAngle(float currentAngle) {
		this.currentAngle = currentAngle;
		invalidate();
	}

	/**
	 * Turns the knob to the angle, held within the range, and tells the listener.
	 */
	public void setRotorAngle(float angle) {
		// Example with the default range -135..135: a request for 200 becomes 135, and the
		// listener receives 135.
		currentAngle = Math.max(minAngle, Math.min(maxAngle, angle));
		invalidate();
		listener.onRotate(currentAngle, this);
	}
}
