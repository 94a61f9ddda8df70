/*
 * A button of type 0, so the base switch would do nothing; its own act passes the stored address
 * to the game view.
 */
package net.fenvato.android;

import android.graphics.Bitmap;

/**
 * Logo that opens its address when clicked.
 */
public final class LabelSprite extends ButtonSprite {

	private final String url;

	public LabelSprite(BaseGameView view, int x, int y, Bitmap bitmap, String url) {
		super(view, x, y, bitmap, 0);
		this.url = url;
	}

	@Override
	protected void act() {
		gameView.openUrl(url);
	}
}
