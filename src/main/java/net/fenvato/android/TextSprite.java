/*
 * A sprite drawn over an optional white rectangle supplied by its scene, with a text paint grown
 * to fit the sprite. Neither constructor sets scene, so it must be assigned before draw or
 * getPaint runs.
 */
package net.fenvato.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextSprite extends Sprite {
	
	protected int kind = -1;
	protected GameScene scene;
	private boolean background = true;

	
	public TextSprite(BaseGameView gameView, Bitmap bmp, int x, int y) {
		super(gameView, bmp, null, x, y);
		kind = -1;
	}
	
	public TextSprite(BaseGameView gameView, Bitmap bmp, int kind, Rect rect) {
		super(gameView, bmp, rect);
		this.kind = kind;
	}
	
	public final void hideBackground() {
		background = false;
	}
	
	public void draw(Canvas canvas) {
		if (background) scene.drawWhiteRect(canvas, getBounds());
		super.drawAt(canvas, getLeft(), getTop());
	}

	public final Paint getPaint() {
		Paint paint = gameView.newWhitePaint();
        // The starting size is read from a fresh paint only once and then kept, so later calls
        // resume from the last size instead of starting over.
        if (cachedTextSize == -1) cachedTextSize = (int) paint.getTextSize();
        paint.setTextSize(cachedTextSize);
        // Agranda el texto hasta ocupar dos tercios del ancho
        while (gameView.lineHeight(paint) < getWidth()*2/3) {
            cachedTextSize += 1;
            paint.setTextSize(cachedTextSize);
        }
        paint.setColor(scene.getCurrentColor());
        return paint;
    }

}
