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
	 * Width and height come as slot and canvasSize; a zero size leaves no bitmap.
	 */
	@Override
	public Bitmap createBitmap(Context context, int slot, int canvasSize) {
		if (slot <= 0 || canvasSize <= 0) {
			bitmap = null;
			return null;
		}

		Drawable drawable = context.getResources().getDrawable(drawableId);
		bitmap = Bitmap.createBitmap(slot, canvasSize, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, slot, canvasSize);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}
}
