/*
 * Supplies this game's song list and sound effects to the shared music manager base class, which
 * reads them through the overridden methods; getInstance builds the single instance.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import android.content.Context;

public final class MusicManager extends net.fenvato.android.MusicManager {
	
	/**
	 * Titles line up by index with rawIds, so both arrays must keep the same order and length.
	 */
	public static final String[] titles = {
		"Old McDonald had a farm",
		"Twinkle twinkle little star",
		"London bridge is falling down",
		"Waltzing Matilda"
	};
	
	public static final int[] rawIds = {
	R.raw.old_mcdonald_had_a_farm,
	R.raw.twinkle_twinkle_little_star,
	R.raw.london_bridge_is_falling_down,
	R.raw.waltzing_matilda};

	protected MusicManager() {
		super();
	}
	
	/**
	 * Only the first call creates the instance, setting the context before init; later calls
	 * ignore their argument.
	 */
	public static synchronized net.fenvato.android.MusicManager getInstance(final Context context) {
		if (instance == null) {
			instance = new MusicManager();
			setContext(context);
            init();
		}
	    return instance;
	}

	@Override
	public final String getTitle() {
		// Throws ArrayIndexOutOfBoundsException if currentSong is outside 0 to 3.
		return titles[currentSong];
	}
	
	@Override
	public final int[] getRawIds() {
		return rawIds;
	}
	
	@Override
	protected final void loadSounds() {
		// sound effects are skipped in mode 2
		if (soundMode != 2) {
	        addSound(2, R.raw.applause);
	        addSound(10, R.raw.click);
	        addSound(15, R.raw.no_no);
	        addSound(17, R.raw.alarm_clock);
	        addSound(18, R.raw.very_good);
	        addSound(19, R.raw.applause);
        }
	}

}
