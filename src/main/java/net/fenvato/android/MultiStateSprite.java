/*
 * Runs a button through a list of frames with matching optional labels. The index field tracks the
 * frame: step advances it and swaps the bitmap and text together, and act then passes the index on
 * by type.
 */
package net.fenvato.android;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Button with several frames, each with its own label. A click steps to the next frame, wrapping,
 * and hands the new index on by type: 3 difficulty, 4 score filter, 8 song.
 */
public class MultiStateSprite extends ButtonSprite {

	private final List frames;
	private final String[] texts;

	public MultiStateSprite(BaseGameView view, int x, int y, List frames, String[] texts, int type, int initial) {
		// initial must be a valid position in frames and, when texts is given, in texts as well,
		// or the lookup throws.
		super(view, x, y, (Bitmap) frames.get(initial), texts != null ? texts[initial] : null, type);
		this.frames = frames;
		this.texts = texts;
		index = initial;
	}

	protected final void step() {
		// Wraps round, so with 3 frames index 2 steps to 0.
		index = (index + 1) % frames.size();
		setBitmap((Bitmap) frames.get(index));
		if (texts != null) {
			text = texts[index];
		}
	}

	@Override
	protected void act() {
		step();
		// Any other type only steps the frame and notifies nobody.
		if (type == 3) {
			gameView.setDifficulty(index);
		} else if (type == 4) {
			gameView.setVariant(index);
		} else if (type == 8) {
			gameView.setSong(index);
		}
	}
}
