/*
 * Base of the game's puzzle scenes. It adds a level table, a pause length after swaps, and a match
 * sound on top of GameScene.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import net.fenvato.android.GameScene;

/**
 * The game's scenes: the level table and what a puzzle card keeps between frames.
 */
public abstract class LevelData extends GameScene {

	/**
	 * One row of the level thumbnails; its length is the level count.
	 */
	public static int[][] levels = { PuzzleCard.THUMB_IDS };

	/**
	 * Frames of the pause after a swap.
	 */
	protected int pauseFrames = 2;

	public LevelData(PuzzleGameView gameView) {
		super(gameView);
	}

	public abstract int getMaxScore();

	protected final void onPairMatched() {
		// Effect 2 goes through MusicManager.playEffect, so it stays silent in sound mode 2.
		MusicManager.playEffect(2);
	}
}
