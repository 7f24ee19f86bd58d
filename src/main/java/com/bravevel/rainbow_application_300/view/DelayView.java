/*
 * Draws a padded grid, a draggable round marker and four corner fans of concentric arcs aimed at
 * the marker, and turns the marker position into four per-corner delays. computeLayout runs from
 * the first draw once the view has a width, and again on resize; it sets the grid bounds, fans and
 * radius limits that drawing and dragging share. A press on the marker turns it on. Each later
 * move goes through moveTracerTo, which clamps the marker, has dispatchDistances compute the
 * delays and redraws. Release turns the marker off.
 */
package com.bravevel.rainbow_application_300.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.usb.storage.FeatureFlags;

import com.bravevel.rainbow_application_300.R;

public class DelayView extends View
	implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
	
	private PointF touchPoint;

	/**
	 * The grid edges are the padded drawing area in view coordinates, and centerX and centerY are
	 * half its size. minRadius and maxRadius bound the fan sizes, and widthReal and heightReal
	 * scale grid lengths for the delay maths.
	 */
	private float centerX, centerY, gridLeft, gridTop, gridRight, gridBottom, gridWidth, gridHeight, widthReal, heightReal, minRadius, maxRadius;
	
	/**
	 * The marker position is kept relative to the grid's top-left, so gridLeft and gridTop are
	 * added to draw or hit-test it.
	 */
	DelayTracer delayTracer;
	/**
	 * One fan per grid corner, in the order top-left, top-right, bottom-left, bottom-right; the
	 * slots are null until computeLayout fills them.
	 */
	Fan[] fans;
	RectF arcRect;
	Bitmap bitmapOn, bitmapOff;

	private int width, height;

	private Paint bitmapPaint, gridPaint, fanPaint;

	private GestureDetector gestureDetector;

	/**
	 * Set once computeLayout has run with a nonzero width; it gates both the first layout and
	 * relayout on resize.
	 */
	private boolean initialized = false;
	
	private DelayViewListener listener;

	public DelayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	/**
	 * Turns the marker position into four delays, indexed like the fans. Each edge gap is reduced
	 * by the marker radius and scaled by width/gridWidth or height/gridHeight. The result is the
	 * farthest corner's distance minus each corner's own, times 1,000,000 over soundSpeed, so the
	 * farthest corner gets 0 and the nearest the largest delay. Example: a 100 by 100 grid, real
	 * size 10 by 10, radius 10 and marker at (30, 30) give distances 2.83, 6.32, 6.32 and 8.49,
	 * and delays of about 16349, 6244, 6244 and 0.
	 */
	private void dispatchDistances(float width, float height, boolean dynamic) {
		int[] delays;
		float[] square, cornerDistance;
		
		float soundSpeed, max, min;
		
		square = new float[4];
		cornerDistance = new float[4];
		delays = new int[4];
		
		soundSpeed = 346;
		
                square[0] = (float) Math.pow((delayTracer.getY() - delayTracer.getRadius()) * (height / gridHeight), 2);
                square[1] = (float) Math.pow((delayTracer.getX() - delayTracer.getRadius()) * (width / gridWidth), 2);
                square[2] = (float) Math.pow((gridHeight - delayTracer.getY() - delayTracer.getRadius()) * (height / gridHeight), 2);
                square[3] = (float) Math.pow((gridWidth - delayTracer.getX() - delayTracer.getRadius()) * (width / gridWidth), 2);

                cornerDistance[0] = (float) Math.sqrt(square[0] + square[1]);
                cornerDistance[1] = (float) Math.sqrt(square[0] + square[3]);
                cornerDistance[2] = (float) Math.sqrt(square[1] + square[2]);
                cornerDistance[3] = (float) Math.sqrt(square[2] + square[3]);
                
                min = cornerDistance[0];
                for(int i = 1; i < 4; i++) {
                    if(min > cornerDistance[i]) {
                        min = cornerDistance[i];
                    }
                }
                if(min > 0) {
                    for(int i = 0; i < 4; i++) {
                        cornerDistance[i] -= min;
                    }
                }

                max = cornerDistance[0];
                for(int i = 1; i < 4; i++) {
                    if(max < cornerDistance[i]) {
                        max = cornerDistance[i];
                    }
                }

                for(int i = 0; i < 4; i++) {
                    cornerDistance[i] = max - cornerDistance[i];
                    delays[i] = (int) (cornerDistance[i] * 1000 * 1000 / soundSpeed);
                }
        
        
		// Only drag moves notify, and by then the listener must already be set.
		if (dynamic) {
			listener.onDelaysChanged(delays);
		}
	}
	
	/**
	 * Draws three rounded rectangles, each stepped in by a tenth of the grid width, for insets of
	 * 0, 10% and 20%. The outer one is pulled in 2 px so that its centred 2 px stroke is not
	 * clipped at the view edge.
	 */
	private void drawGrid(Canvas canvas) {
		float gap = gridWidth / 10;
		RectF rect = new RectF();

		for (int i = 0; i < 3; i++) {
			float offset = gap * i;
			if (i == 0) {
				rect.set(gridLeft + offset + 2, gridTop + offset + 2, gridRight - offset - 2, gridBottom - offset - 2);
			} else {
				rect.set(gridLeft + offset, gridTop + offset, gridRight - offset, gridBottom - offset);
			}
			canvas.drawRoundRect(rect, 10, 10, gridPaint);
		}
	}
	
	private void drawContent(Canvas canvas) {
		drawGrid(canvas);

		drawFans(canvas);

		drawTracer(canvas);
	}

	/**
	 * Scales the pressed or normal bitmap into a square two radii wide, centred on the marker in
	 * view coordinates.
	 */
	private void drawTracer(Canvas canvas) {
		Bitmap bitmap = delayTracer.isOn() ? bitmapOn : bitmapOff;

		int left = (int) (gridLeft + delayTracer.getX() - delayTracer.getRadius());
		int top = (int) (gridTop + delayTracer.getY() - delayTracer.getRadius());
		int right = (int) (gridLeft + delayTracer.getX() + delayTracer.getRadius());
		int bottom = (int) (gridTop + delayTracer.getY() + delayTracer.getRadius());
		
		Rect rect = new Rect(
			left,
			top,
			right,
			bottom
		);

		canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
	}

	/**
	 * Each fan's radius becomes its corner's distance to the marker centre less two marker radii,
	 * floored at 0. Its angle points at the marker, and its width grows from 10 at minRadius to 15
	 * at maxRadius. Arcs are laid at whole multiples of (maxRadius - minRadius) / 24 up to that
	 * radius, all in one path. Example: a 240 by 320 grid with radius 20 gives minRadius 28.3 and
	 * maxRadius 400, so the step is near 15.5 and a fan radius of 100 draws 6 arcs.
	 */
	private void drawFans(Canvas canvas) {
		float distance, fanAngle, maxInnerRadius, innerRadius, innerRadiusStep;
		int innerRadiusSteps;
		Path path;

		fans[0].setRadius((float) Math.sqrt(Math.pow(delayTracer.getX(), 2) + Math.pow(delayTracer.getY(), 2)));
		fans[1].setRadius((float) Math.sqrt(Math.pow(gridWidth - delayTracer.getX(), 2) + Math.pow(delayTracer.getY(), 2)));
		fans[2].setRadius((float) Math.sqrt(Math.pow(delayTracer.getX(), 2) + Math.pow(gridHeight - delayTracer.getY(), 2)));
		fans[3].setRadius((float) Math.sqrt(Math.pow(gridWidth - delayTracer.getX(), 2) + Math.pow(gridHeight - delayTracer.getY(), 2)));

		for (int i = 0; i < 4; i++) {
			distance = fans[i].getRadius();

			// 거리가 (r0 * 2) 보다 작을 때는
			if (distance > delayTracer.getRadius() * 2) {
				distance -= delayTracer.getRadius() * 2;
			} else {
				distance = 0;
			}

			fans[i].setRadius(distance);
			fans[i].setAngle(angleBetween(fans[i].getCenterX(), fans[i].getCenterY(), gridLeft + delayTracer.getX(), gridTop + delayTracer.getY()));

			//  10 + 5 *( (distance - r0) / (_distance - r0)
			distance = fans[i].getRadius();

			fans[i].setWidth(10 + 5 * ((distance - minRadius) / (maxRadius - minRadius)));
		}
		
		for (int i = 0; i < 4; i++) {
			setPolarPoint(fans[i].getStartPoint(), fans[i].getCenterX(), fans[i].getCenterY(), fans[i].getRadius(), fans[i].getStartAngle());
			setPolarPoint(fans[i].getEndPoint(), fans[i].getCenterX(), fans[i].getCenterY(), fans[i].getRadius(), fans[i].getEndAngle());
		}

		path = new Path();

		for (int i = 0; i < 4; i++) {
			maxInnerRadius = fans[i].getRadius();

			innerRadiusSteps = 24;
			innerRadiusStep = (maxRadius - minRadius) / innerRadiusSteps;

			int stepCount = (int) (maxInnerRadius / innerRadiusStep);
			for (int j = 1; j <= stepCount; j++) {
				innerRadius = j * innerRadiusStep;
				arcRect.set(fans[i].getCenterX() - innerRadius, fans[i].getCenterY() - innerRadius,
					fans[i].getCenterX() + innerRadius, fans[i].getCenterY() + innerRadius);
				fanAngle = fans[i].getEndAngle() - fans[i].getStartAngle();

				// Passing true for forceMoveTo starts each arc as its own contour, so no line
				// joins it to the previous arc's end.
				path.arcTo(arcRect, fans[i].getStartAngle(), fanAngle, true);
			}
		}

		canvas.drawPath(path, fanPaint);
	}
	
	/**
	 * Needs the view's real size, so it runs from ensureInitialized or onSizeChanged. It replaces
	 * all four fans with new ones at the current corners.
	 */
	private void computeLayout() {
		FeatureFlags.trackEvent("DelayView", "drawInit");
		
		width = getWidth();
		height = getHeight();
		gridLeft = getPaddingLeft();
		gridTop = getPaddingTop();
		gridRight = width - getPaddingRight();
		gridBottom = height - getPaddingBottom();
		gridWidth = gridRight - gridLeft;
		gridHeight = gridBottom - gridTop;
		
		centerX = gridWidth / 2;
		centerY = gridHeight / 2;
		
		FeatureFlags.trackEvent("DelayView", "width: " + width + " height: " + height);
		
		FeatureFlags.trackEvent("DelayView", "xGridStart: " + gridLeft + " xGridEnd: " + gridRight);
		FeatureFlags.trackEvent("DelayView", "yGridStart: " + gridTop + " yGridEnd: " + gridBottom);
		FeatureFlags.trackEvent("DelayView", "xGridTotal: " + gridWidth + " yGridTotal: " + gridHeight);
		
		fans[0] = new Fan(0, gridLeft, gridTop);
		fans[1] = new Fan(1, gridRight, gridTop);
		fans[2] = new Fan(2, gridLeft, gridBottom);
		fans[3] = new Fan(3, gridRight, gridBottom);
		
		// minRadius is the marker radius times the square root of 2 and maxRadius is the grid
		// diagonal; both feed fan width and arc spacing.
		minRadius = (float) Math.sqrt(Math.pow(delayTracer.getRadius(), 2) * 2);
		maxRadius = (float) Math.sqrt(Math.pow(gridWidth, 2) + Math.pow(gridHeight, 2));
	}

	/**
	 * Returns the screen direction in degrees from (lineX, lineY) to the point; y grows downward,
	 * so positive angles turn clockwise. atan2 of the absolute deltas gives 0 to 90. Below-right
	 * keeps that value, below-left gives 180 minus it, above-right its negative, and above-left
	 * 180 plus it. Example: from (0,0), (10,10) gives 45 and (-10,-10) gives 225. If either delta
	 * is exactly 0, no case matches and the result is 0.
	 */
	private static float angleBetween(float lineX, float lineY, float pointX, float pointY) {
		float angle = (float) ((Math.atan2(Math.abs(pointY - lineY), Math.abs(pointX - lineX)) / Math.PI) * 180);

		if (pointX > lineX && pointY > lineY) {
			return angle - 0;
		}

		if (pointX < lineX && pointY > lineY) {
			return 180 - angle;
		}

		if (pointX > lineX && pointY < lineY) {
			return 0 - angle;
		}

		if (pointX < lineX && pointY < lineY) {
			return 180 + angle;
		}

		return 0;
	}
	
	/**
	 * Builds the shared objects before any layout: the marker, an empty four-slot fan array, the
	 * arc rectangle, both marker bitmaps and the three paints.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		FeatureFlags.trackEvent("DelayView", "DelayView init");
		
		touchPoint = new PointF(0, 0);
		
		delayTracer = new DelayTracer();
		
		fans = new Fan[4];
		arcRect = new RectF();
		
		gestureDetector = new GestureDetector(context, this);
		gestureDetector.setIsLongpressEnabled(false);
		
		final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(context, this);

		// --------------------------------------------------------
		// Set up a default Bitmap
		bitmapPaint = new Paint();
		bitmapOff = BitmapFactory.decodeResource(getResources(), R.drawable.music_normal);
		bitmapOn = BitmapFactory.decodeResource(getResources(), R.drawable.music_press);
		bitmapPaint.setAntiAlias(true);
		
		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(2);
		gridPaint.setColor(getResources().getColor(R.color.color_delay_view_line));
		gridPaint.setAntiAlias(true);
		
		fanPaint = new Paint();
		fanPaint.setStyle(Paint.Style.STROKE);
		fanPaint.setStrokeWidth(4);
		fanPaint.setColor(getResources().getColor(R.color.color_delay_view_fan_shaped));
		fanPaint.setAntiAlias(true);
	}
	
	/**
	 * Hit-tests in view coordinates against the marker's square, grown by its hit padding on every
	 * side. A hit turns the marker on, which is what lets later moves drag it; a miss only records
	 * the touch point.
	 */
	private void handleTouchDown(MotionEvent event) {
		float left, top, right, bottom;
		
		FeatureFlags.trackEvent("DelayView", "tracer XAxis: " + (gridLeft + delayTracer.getX()) + " YAxis: " + (gridTop + delayTracer.getY()));

		left = gridLeft + (delayTracer.getX() - delayTracer.getRadius() - delayTracer.getHitPadding());
		right = gridLeft + (delayTracer.getX() + delayTracer.getRadius() + delayTracer.getHitPadding());
		top = gridTop + (delayTracer.getY() - delayTracer.getRadius() - delayTracer.getHitPadding());
		bottom = gridTop + (delayTracer.getY() + delayTracer.getRadius() + delayTracer.getHitPadding());

		if (event.getX() >= left && event.getX() <= right) {
			if (event.getY() >= top && event.getY() <= bottom) {
				FeatureFlags.trackEvent("DelayView", "delayTracer is On");

				delayTracer.setOn(true);
			} else {
				FeatureFlags.trackEvent("DelayView", "delayTracer is Off");

				touchPoint.set(event.getX(), event.getY());
			}
		} else {
			FeatureFlags.trackEvent("DelayView", "delayTracer is Off");

			touchPoint.set(event.getX(), event.getY());
		}
	}
	
	private void handleTouchMove(MotionEvent event) {
		FeatureFlags.trackEvent("DelayView", "--- onTouchMove --- x: " + event.getX() + " y: " + event.getY());
		
		// Moves are ignored unless the press started on the marker.
		if (delayTracer.isOn()) {
			moveTracerTo(event.getX(), event.getY(), true);
		}
	}

	/**
	 * Also runs for cancel, so an interrupted gesture still releases the marker and redraws it
	 * with the normal bitmap.
	 */
	private void handleTouchUp(MotionEvent event) {
		delayTracer.setOn(false);
		
		invalidate();
	}
	
	/**
	 * Converts degrees to radians; because y grows downward, 90 degrees puts the point straight
	 * below the centre.
	 */
	private static void setPolarPoint(PointF point, float centerX, float centerY, float radius, float angle) {
		point.set(
			(float) (centerX + radius * Math.cos(angle * Math.PI / 180)),
			(float) (centerY + radius * Math.sin(angle * Math.PI / 180))
		);
	}
	
	/**
	 * Takes view coordinates and clamps them so the whole marker circle stays inside the grid,
	 * then stores the result relative to the grid. Example: with gridLeft 16 and radius 20, x = 10
	 * stores 20 and x = 50 stores 34.
	 */
	private void moveTracerTo(float x, float y, boolean dynamic) {
		if (x <= gridLeft + delayTracer.getRadius()) {
			delayTracer.setX(delayTracer.getRadius());
		} else if (x >= gridRight - delayTracer.getRadius()) {
			delayTracer.setX(gridWidth - delayTracer.getRadius());
		} else {
			delayTracer.setX(x - gridLeft);
		}

		if (y <= gridTop + delayTracer.getRadius()) {
			delayTracer.setY(delayTracer.getRadius());
		} else if (y >= gridBottom - delayTracer.getRadius()) {
			delayTracer.setY(gridHeight - delayTracer.getRadius());
		} else {
			delayTracer.setY(y - gridTop);
		}

		// While widthReal and heightReal are still 0, every delay comes out 0.
		dispatchDistances(widthReal, heightReal, dynamic);

		invalidate();
	}
	
	public float getCenterX() {
		return centerX;
	}
	
	public float getCenterY() {
        return centerY;
    }

	public float getDelayTracerX() { return delayTracer.getX(); }

	public float getDelayTracerY() { return delayTracer.getY(); }
	
	/**
	 * With onMeasure passing 0 as the default, only EXACTLY yields a nonzero size: AT_MOST 600
	 * gives min(0, 600) = 0, and UNSPECIFIED keeps 0. The view therefore needs an exact width and
	 * height from its parent.
	 */
	public int measureSize(int defaultSize, int measureSpec) {
		int result = defaultSize;
		
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		if (specMode == MeasureSpec.EXACTLY) {
			// The parent has determined an exact size for the child. We can use that size.
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			// The child can be as large as it wants up to the specified size. We can use that size up to the requested size.
			result = Math.min(defaultSize, specSize);
		} else {
			// The parent has not imposed any constraint on the child. We can use the requested size.
		}
		
		return result;
	}

	/**
	 * The reset position is grid-relative, so gridLeft and gridTop are added back before
	 * moveTracerTo clamps it and redraws, with no listener call.
	 */
	public void resetDelayTracer() {
		delayTracer.reset();
		moveTracerTo(gridLeft + delayTracer.getX(), gridTop + delayTracer.getY(), false);
	}
	
	public void setTracerPosition(float x, float y) {
		delayTracer.setX(x);
		delayTracer.setY(y);
		moveTracerTo(delayTracer.getX(), delayTracer.getY(), false);
	}
	
	/**
	 * Lays out once, as soon as the view has a width, then notifies the listener, which must be
	 * set before the first draw that passes this check.
	 */
	public void ensureInitialized() {
		if (!initialized && getWidth() > 0) {
			computeLayout();
			
			listener.onDelayViewCreated();
			
			initialized = true;
		}
	}
	
	@Override
	public boolean onDown(MotionEvent event) {
		FeatureFlags.trackEvent("DelayView", "GestureDetector --- onDown --- x: " + event.getX() + " y: " + event.getY());

		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		ensureInitialized();

		drawContent(canvas);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		FeatureFlags.trackEvent("DelayView", "GestureDetector --- onFling ---");
		FeatureFlags.trackEvent("DelayView", "GestureDetector --- onFling velocityX: " + velocityX + " velocityY: " + velocityY);

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		FeatureFlags.trackEvent("DelayView", "GestureDetector --- onLongPress ---");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = 0;
		int desiredHeight = 0;
		
		int width = measureSize(desiredWidth, widthMeasureSpec);
		int height = measureSize(desiredHeight, heightMeasureSpec);

		FeatureFlags.trackEvent("DelayView", "onMeasure width: " + width + " height: " + height);

		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale, xFocus, yFocus;
		
		FeatureFlags.trackEvent("DelayView", "OnScaleGestureListener --- onScale ---");
		
		if (detector.isInProgress()) {
			scale = detector.getScaleFactor();
			xFocus = detector.getFocusX();
			yFocus = detector.getFocusY();
		} else {
			return true;
		}
		
		FeatureFlags.trackEvent("DelayView", "OnScaleGestureListener --- scale: " + scale);
		FeatureFlags.trackEvent("DelayView", "OnScaleGestureListener --- xFocus: " + xFocus + " yFocus: " + yFocus);

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		FeatureFlags.trackEvent("DelayView", "GestureDetector --- onScroll e2-x: " + e2.getX() + " e2-y: " + e2.getY());
		FeatureFlags.trackEvent("DelayView", "GestureDetector --- onScroll distanceX: " + distanceX + " distanceY: " + distanceY);

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		FeatureFlags.trackEvent("DelayView", "GestureDetector --- onShowPress ---");
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size after the first layout rebuilds the grid, fans and radius limits for it.
		if (initialized) {
			computeLayout();
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		FeatureFlags.trackEvent("DelayView", "GestureDetector --- onSingleTapUp ---");

		return true;
	}
	
	/**
	 * Dispatches on the raw action and returns true for every event, so this view keeps receiving
	 * the whole gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				handleTouchDown(event);
				
				break;
			case MotionEvent.ACTION_MOVE:
				handleTouchMove(event);
				
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handleTouchUp(event);
				
				break;
		}
		
		return true;
	}
	
	public void setDelayViewListener(DelayViewListener listener) {
		this.listener = listener;
	}
	
	public void setHeightReal(float heightReal) {
		this.heightReal = heightReal;
	}
	
	/**
	 * Real-world width and height matching gridWidth and gridHeight; they scale distances into
	 * delays.
	 */
	public void setWidthReal(float widthReal) {
		this.widthReal = widthReal;
	}
	
}
