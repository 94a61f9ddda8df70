/*
 * A level tile that keeps the level number in index and its star count for drawing. A locked tile
 * is a hidden button: it draws only its bitmap, and onClick ignores it.
 */
package net.fenvato.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Level tile: its picture, its score as the label and its stars. Hidden means locked. A click by
 * type: 15 plays the level, 20 submits its score, 25 shows its highscores.
 */
public final class TileSprite extends ButtonSprite {

	private final int stars;

	public TileSprite(BaseGameView view, float x, float y, Bitmap bitmap, int type, int level, String text, int stars) {
		// Float positions are rounded to the nearest pixel centre before the base constructor
		// moves them to the top-left.
		super(view, Math.round(x), Math.round(y), bitmap, text, type);
		this.stars = stars;
		index = level;
	}

	@Override
	public void draw(Canvas canvas) {
		if (isEnabled()) {
			super.draw(canvas);
			// The stars go in a strip directly below the tile, a quarter of the tile's height
			// tall.
			gameView.drawStars(canvas, stars, getLeft(), getTop() + getHeight(), getWidth(), getHeight() / 4);
		} else {
			drawAt(canvas, getLeft(), getTop());
		}
	}

	@Override
	protected void act() {
		if (type == 15) {
			// The round is set before the state change, and for type 20 before the score report.
			gameView.setRound(index);
			gameView.setState(1);
		} else if (type == 20) {
			gameView.setRound(index);
			gameView.reportScore();
		} else if (type == 25) {
			// Here the state changes first and the level is passed as the selection afterwards.
			gameView.setState(11);
			gameView.setSelection(index);
		}
	}
}
