/*
 * Scales a bitmap to a given width at its aspect ratio, truncating the height but never below one
 * pixel: 400×300 at width 200 gives 200×150.
 */
package com.welmelio.order.util;

import android.graphics.Bitmap;

public class ImagesUtils {

	/** 按宽度等比缩放 */
	public static Bitmap compassBitmap(Bitmap src, int width) {
		int height = Math.max(1, src.getHeight() * width / src.getWidth());
		return Bitmap.createScaledBitmap(src, width, height, true);
	}
}
