/*
 * Base for bitmap builders: subclasses implement createBitmap for a context and size, while
 * getBitmap and hasBitmap read the protected field.
 */
package com.bravevel.rainbow_application_300.usuraknob.model;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class BitmapProvider {
	protected Bitmap bitmap;
	
	public abstract Bitmap createBitmap(Context context, int width, int height);
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public boolean hasBitmap() {
		return bitmap != null;
	}
}
