/*
 * A puzzle tile drawn from a cut bitmap within a given rectangle. It forwards selection to its
 * scene while active and draws a coloured border only while active. The scene's list order
 * together with getIndex decides whether a piece is in place.
 */
package net.fenvato.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * One piece of a cut picture. Its index is its solved place; it stays active, movable, until it is
 * in that place.
 */
public final class PuzzlePiece extends TextSprite {

	private boolean active = true;

	public PuzzlePiece(BaseGameView view, Rect rect, Bitmap bitmap, GameScene scene, int index) {
		// The solved place is passed into the sprite's kind field, which getIndex returns.
		super(view, bitmap, index, rect);
		this.scene = scene;
	}

	public final int getIndex() {
		return kind;
	}

	public final Rect getRect() {
		return getBounds();
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final boolean isActive() {
		return active;
	}

	public final void select() {
		// An inactive piece ignores selection, so a piece that has been placed can no longer be
		// picked.
		if (active) {
			scene.selectPiece(this);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (active) {
			GameScene.drawColoredBorder(canvas, getBounds());
		}
	}
}
