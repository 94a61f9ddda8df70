package net.fenvato.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * One piece of a cut picture. Its index is its solved place; covered means not yet in that place,
 * and only covered pieces are active.
 */
public final class PuzzlePiece extends TextSprite {

	private boolean covered = true;

	public PuzzlePiece(BaseGameView view, Rect rect, Bitmap bitmap, GameScene scene, int index) {
		super(view, bitmap, index, rect);
		this.scene = scene;
	}

	public final int getIndex() {
		return kind;
	}

	public final Rect getRect() {
		return getBounds();
	}

	public final void setCovered(boolean covered) {
		this.covered = covered;
	}

	public final boolean isActive() {
		return covered;
	}

	public final void flip() {
		if (covered) {
			scene.selectPiece(this);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (covered) {
			GameScene.drawColoredBorder(canvas, getBounds());
		}
	}
}
