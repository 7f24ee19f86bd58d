/*
 * Draws nine horizontal tick lines up a padded column, at tenth steps of its height from the
 * bottom, each optionally labelled from the labels array. Only the first nine of the fifteen
 * labels are used, so the lowest tick reads ∞ and the top one reads 5.
 */
package com.bravevel.rainbow_application_300.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.resources.ResourceIds;

import com.bravevel.rainbow_application_300.R;

public class ScaleView extends View {
	private boolean showLabels;
	private Paint linePaint, textPaint;
	private static final String[] labels = {"∞", "", "30", "", "20", "", "10", "", "5", "", "0", "", "5", "", "10"};
	
	public ScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.scaleViewAttrs, defStyle, 0);
		
		// Style attribute 0 turns labels on, defaulting to true, and attribute 1 colours both
		// paints; both reads happen before recycle.
		showLabels = typedArray.getBoolean(0, true);
		
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(1);
		linePaint.setColor(typedArray.getColor(1, getResources().getColor(R.color.color_scale_and_text)));
		
		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(2);
		textPaint.setColor(typedArray.getColor(1, getResources().getColor(R.color.color_scale_and_text)));
		typedArray.recycle();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(13);
		textPaint.setAntiAlias(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float tickLength, y;
		
		int paddingLeft, paddingTop, paddingRight, paddingBottom;
		float mWidth, mHeight, gap, offset;

		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
		paddingRight = getPaddingRight();
		paddingBottom = getPaddingBottom();

		mWidth = getWidth() - paddingLeft - paddingRight;
		mHeight = getHeight() - paddingTop - paddingBottom;

		// Ticks are the padded width over 1.4 long, and gap splits the remainder in half. Example:
		// a padded width of 140 gives ticks 100 long that start at x 20.
		tickLength = (getWidth() - paddingLeft - paddingRight) / 1.4f;
		offset = getHeight() - paddingBottom;
		gap = (getWidth() - paddingLeft - paddingRight - tickLength) / 2;

		for (int i = 0; i < 9; i++) {
			y = offset - (mHeight / 10f * (i + 1));

			if (showLabels) {
				// Labels sit at a fixed x of 12, with their baseline 5 px below the tick's y.
				canvas.drawText(labels[i], 12f, y + 5, textPaint);
			}

			canvas.drawLine(gap, y, gap + tickLength, y, linePaint);
		}
		
		super.onDraw(canvas);
	}
}
