/*
 * A sound button that has frames but no labels. Each click steps to the next frame, wrapping
 * round, and hands the new frame index to the game view as the music type.
 */
package net.fenvato.android;

import java.util.List;

/**
 * Sound button: its frames follow the music types, and a click steps to the next type.
 */
public final class AnimatedSprite extends MultiStateSprite {

	public AnimatedSprite(BaseGameView view, int x, int y, List frames, int value) {
		// There are no texts and the type is 0, and value is the index of the first frame shown.
		super(view, x, y, frames, null, 0, value);
	}

	@Override
	protected void act() {
		step();
		gameView.setMusicType(index);
	}
}
