/*
 * Drawable element on a BaseGameView that shows either a bitmap or a text label with a drop
 * shadow. setPosition clamps the position to the view, while setLeft, setTop and setBounds store
 * values unchecked. The size comes from the bitmap or text measurement, or from an explicit
 * rectangle to which the bitmap is scaled. The text size is kept in cachedTextSize and, for
 * sprites with a bitmap, grown until the line height reaches half the width.
 */
package net.fenvato.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class Sprite {

	public static int defaultZ = 100;
	private int left = 0;
	private int top = 0;
	protected int width;
	protected int height;
	protected int angle = 0;
	protected Point anchor = null;
	protected Bitmap bitmap;
	protected String text;
	protected BaseGameView gameView;
	protected int cachedTextSize = -1;
	protected Paint textPaint = null;

	public Sprite(BaseGameView view, Bitmap bitmap, Rect bounds) {
		gameView = view;
		this.bitmap = bitmap;
		text = null;
		measure();
		width = bounds.right - bounds.left;
		height = bounds.bottom - bounds.top;
		if (bitmap != null) {
			int bWidth = bitmap.getWidth();
			int bHeight = bitmap.getHeight();
			// The bitmap is rescaled only when its size differs from the bounds.
			if (bWidth != width || bHeight != height) {
				this.bitmap = Bitmap.createScaledBitmap(
					bitmap, width, height, true);
			}
		}
		setPosition(bounds.left, bounds.top);
	}

	public Sprite(BaseGameView view, Bitmap bitmap, String text, int x,
		      int y) {
		gameView = view;
		this.bitmap = bitmap;
		this.text = text;
		measure();
		setPosition(x, y);
	}

	public Sprite(BaseGameView view, String text, int x, int y) {
		this (view, null, text, x, y);
	}

	private final void measure() {
		if (bitmap != null) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		} else {
			Paint p = getPaint();
			width = Math.round(gameView.textWidth(text, p));
			height = Math.round(gameView.lineHeight(p));
		}
	}

	public final double distanceTo(double x, double y) {
		double dx = getCenterX() - x;
		double dy = getCenterY() - y;
		return Math.hypot(dx, dy);
	}

	public final void setLeft(int left) {
		this.left = left;
	}

	/**
	 * Clamps so the sprite stays inside the view: left 450 with width 100 in a 500-wide view
	 * becomes 400. A sprite wider than the view ends with a negative left, since the right-edge
	 * check comes first.
	 */
	public void setPosition(int left, int top) {
		if (left + width > gameView.getWidth()) {
			this.left = gameView.getWidth() - width;
		} else if (left < 0) {
			this.left = 0;
		} else {
			this.left = left;
		}

		if (top + height > gameView.getHeight()) {
			this.top = gameView.getHeight() - height;
		} else if (top < 0) {
			this.top = 0;
		} else {
			this.top = top;
		}
	}

	/**
	 * A null bitmap keeps the previous size, and drawing then falls back to text.
	 */
	public final void setBitmap(Bitmap bmp) {
		this.bitmap = bmp;
		if (this.bitmap != null) {
			this.width = this.bitmap.getWidth();
			this.height = this.bitmap.getHeight();
		}
	}

	public void draw(Canvas canvas) {
		drawAt(canvas, left, top);
	}

	public final void drawAt(Canvas canvas, int left, int top) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, left, top, null);
		} else {
			if (text == null) {
				text = "Error no asignado ni bmp, ni str";
			}
			if (textPaint == null) {
				textPaint = getPaint();
			}
			// Text is placed from the given position, with a shadow offset
			float x = left + (width / 2) -
			          (gameView.textWidth(text, textPaint) / 2);
			float y = top + (height / 2) +
			          (gameView.lineHeight(textPaint) / 3);
			// Shadow offset is the rounded line height over 35, so 70 gives 2 pixels; the shadow
			// is drawn first in dark grey, then the text in the paint's own colour.
			float m = Math.round(gameView.lineHeight(textPaint)) /
			          35.0f;
			int originalColor = textPaint.getColor();
			textPaint.setColor(Color.DKGRAY);
			canvas.drawText(text, x + m, y + m, textPaint);
			textPaint.setColor(originalColor);
			canvas.drawText(text, x, y, textPaint);
		}
	}

	public final void setBounds(Rect bounds) {
		int tempWidth = bounds.right - bounds.left;
		int tempHeight = bounds.bottom - bounds.top;

		// Empty or inverted rectangles are ignored; otherwise the current bitmap is rescaled to
		// the new size.
		if (tempHeight > 0 && tempWidth > 0) {
			left = bounds.left;
			top = bounds.top;
			width = tempWidth;
			height = tempHeight;
			if (bitmap != null) {
				bitmap = Bitmap.createScaledBitmap(bitmap, width,
					height, true);
			}
		}
	}

	public boolean contains(float x, float y) {
		// Strict comparisons leave out points lying exactly on an edge.
		return ((x > left &&
		         x < (left + width)) &&
		        (y > top &&
		         y < (top + height)));
	}

	public Paint getPaint() {
		Paint whiteBorderedPaint = gameView.newWhitePaint();
		// The first call records the fresh paint's text size; later calls start from the cached
		// size.
		if (cachedTextSize == -1) {
			cachedTextSize = (int)whiteBorderedPaint.getTextSize();
		}
		whiteBorderedPaint.setTextSize(cachedTextSize);
		if (bitmap != null) {
			// Grows the size one unit at a time until the line height reaches half the sprite
			// width, and the grown size stays cached for later calls.
			while (gameView.lineHeight(whiteBorderedPaint) < width /
			    2) {
				cachedTextSize++;
				whiteBorderedPaint.setTextSize(cachedTextSize);
			}
		}
		return whiteBorderedPaint;
	}

	public final void setTop(int top) {
		this.top = top;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getLeft() {
		return left;
	}

	public final int getTop() {
		return top;
	}

	public final int getCenterX() {
		return left + width / 2;
	}

	public final int getCenterY() {
		return top + height / 2;
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * A new Rect is built each call, so changing it does not move the sprite.
	 */
	public final Rect getBounds() {
		return new Rect(left, top, left + width, top + height);
	}

	@Override
	public String toString() {
		return "bounds=" + getBounds() + " this=" + super.toString();
	}
}
