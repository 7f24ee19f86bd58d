package com.bravevel.rainbow_application_300.usuraknob.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Draws a drawable resource scaled to the given width and height.
 */
public class DrawableBitmapProvider extends BitmapProvider {
	private int drawableId;

	public DrawableBitmapProvider(int drawableId) {
		this.drawableId = drawableId;
	}

	/**
	 * A zero size leaves no bitmap.
	 */
	@Override
	public Bitmap createBitmap(Context context, int width, int height) {
		// Bitmap.createBitmap throws on a zero or negative size, so the old bitmap is dropped and
		// null is returned instead.
		if (width <= 0 || height <= 0) {
			bitmap = null;
			return null;
		}

		Drawable drawable = context.getResources().getDrawable(drawableId);
		// Each call makes a new bitmap of 4 bytes per pixel.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}
}
