/*
 * Draws a whole bitmap stretched into a width-by-height rectangle on the canvas and returns that
 * rectangle.
 */
package net.fenvato.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public final class CanvasUtil {

	public static Rect drawBitmapInRect(Canvas canvas, Bitmap bitmap, int x, int width, int height) {
		Rect src = new Rect (0, 0, bitmap.getWidth(), bitmap.getHeight());
		// x is clamped so the rectangle fits across the canvas. top is always 0, unless height
		// exceeds the canvas height, in which case it goes negative.
		int left = Math.min(Math.max(x, 0), canvas.getWidth()-width);
		int top = Math.min(Math.max(0, 0), canvas.getHeight()-height);
		Rect dst = new Rect(left, top, left+width, top+height);
        canvas.drawBitmap(bitmap, src, dst, null);
		return dst;
	}	
}
