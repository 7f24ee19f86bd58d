/*
 * Draws progress as 27 dots on a 270-degree arc, lighting each dot whose angle the current
 * fraction of the maximum has reached. setMax and setProgress store values and request a redraw.
 * onDraw derives the centre, arc radius and dot size the first time its stored width or height is
 * zero. It then colours every dot from progressValue over maxValue.
 */
package com.bravevel.rainbow_application_300.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.resources.ResourceIds;
import app.usb.storage.FeatureFlags;

public class ProgressBarView extends View {
	private RectF arcRect;
	private float progressValue, maxValue;
	private int centerX, centerY, radius, width, height, colorBackground, colorProgress, dotRadius;
	private Paint backgroundPaint, progressPaint, centerPaint;
	
	public ProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Caps at the current maximum, which starts at 0, so setMax must come before setProgress; a
	 * later setMax does not re-clamp the stored value.
	 */
	private float clampProgress(float progress) {
		if (progress < 0) {
			return 0;
		}

		if (progress > maxValue) {
			return maxValue;
		}

		return progress;
	}
	
	private void init(Context context, AttributeSet attrs) {
		// Setup paint
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		
		centerPaint = new Paint();
		centerPaint.setAntiAlias(true);

		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		
		// Load attributes
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.progressBarViewAttrs);
		colorBackground = typedArray.getColor(0, Color.parseColor("#ff606060"));
		colorProgress = typedArray.getColor(1, Color.parseColor("#ffe0e000"));
		typedArray.recycle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (width == 0 || height == 0) {
			width = getWidth();
			height = getHeight();
			
			FeatureFlags.trackEvent("ProgressBarView", "width: " + width);
			FeatureFlags.trackEvent("ProgressBarView", "height: " + height);
			
			centerX = width / 2 ;
		    centerY = height / 2;
		    
		    // Example: a 280 by 280 view gives radius 140 and dotRadius 10, so dots sit on a
		    // circle of 130 and are drawn with radius 5.
		    radius = Math.min(width, height) / 2;

			dotRadius = radius / 14;
		    radius -= dotRadius;

			arcRect = new RectF();
			arcRect.left = centerX - radius;
			arcRect.top = centerY - radius;
			arcRect.right = centerX + radius;
			arcRect.bottom = centerY + radius;
		}

		final float numberOfDots = 27;
		float progressAngle = ((progressValue / maxValue) * 270);

		for (int i = 0; i < numberOfDots; i++) {
			float curDotAngle = 270 / (numberOfDots - 1) * i;
			// Dots start 45 degrees past straight down and run clockwise over the top, 270/26
			// degrees apart, ending at lower right and leaving the bottom quarter open. Example:
			// maxValue 100 and progress 40 give 108 degrees, which lights dots 0 to 10.
			float angle = (float) (((45 + curDotAngle) / 180) * Math.PI);

			float curDotX = Math.abs(centerX - radius * (float)Math.sin(angle));
			float curDotY = Math.abs(centerY + radius * (float)Math.cos(angle));

			if(progressAngle >= curDotAngle) {
				// Below 2 degrees even the first dot, at 0, stays unlit, so zero or tiny progress
				// shows no lit dot.
				if(progressAngle < 2) {
					progressPaint.setColor(colorBackground);
				} else {
					progressPaint.setColor(colorProgress);
				}
			} else {
				progressPaint.setColor(colorBackground);
			}

			canvas.drawCircle(curDotX, curDotY, dotRadius / 2, progressPaint);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setMax(int max) {
		maxValue = max;
		
		invalidate();
	}

	public void setProgress(float value) {
		progressValue = clampProgress(value);

		invalidate();
	}
}
