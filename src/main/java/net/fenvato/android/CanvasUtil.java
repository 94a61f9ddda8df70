package net.fenvato.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public final class CanvasUtil {

	public static Rect drawBitmapInRect(Canvas canvas, Bitmap bitmap, int x, int height, int width) {
		Rect src = new Rect (0, 0, bitmap.getWidth(), bitmap.getHeight());
		int tempx = Math.min(Math.max(x, 0), canvas.getWidth()-height);
		int tempy = Math.min(Math.max(0, 0), canvas.getHeight()-width);
		Rect dst = new Rect(tempx, tempy, tempx+height, tempy+width);
        canvas.drawBitmap(bitmap, src, dst, null);
		return dst;
	}	
}
