/*
 * Holds one shared song player and one effect pool in static state. setContext must come first.
 * init needs a subclass instance in instance, because it calls that instance's loadSounds, which
 * fills the effect map through addSound. play creates the player lazily from the current song's
 * raw id. setSong and release throw the player away, so the next play starts again from scratch.
 * Effects map caller ids to pool sample ids and play in every mode except 2.
 */
package net.fenvato.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Songs on a MediaPlayer and effects on a SoundPool, shared by the whole app. Modes: 0 music and
 * effects, 1 music paused, 2 all off. The app's subclass names the songs and loads the effects.
 */
public abstract class MusicManager {

	/**
	 * Stays null until a subclass sets it; play does nothing while it is null, and init would
	 * throw.
	 */
	protected static MusicManager instance = null;
	protected static Context context = null;
	protected static int currentSong = 0;
	protected static int soundMode = 0;
	static MediaPlayer player = null;
	private static SoundPool soundPool = null;
	/**
	 * Maps the caller's effect id to the sample id that the pool returned when loading it.
	 */
	private static HashMap effects = new HashMap();

	protected MusicManager() {
	}

	public abstract String getTitle();

	public abstract int[] getRawIds();

	protected abstract void loadSounds();

	protected final void addSound(int id, int raw) {
		// Needs init to have created the pool and setContext to have been called, or it throws.
		effects.put(id, soundPool.load(context, raw, 1));
	}

	public static MusicManager getInstance() {
		return instance;
	}

	public static void setContext(Context c) {
		// Keeps the application context rather than the activity, so the shared statics do not
		// hold on to a screen.
		context = c.getApplicationContext();
	}

	public static void init() {
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		// Drops ids from any earlier pool, because those sample ids mean nothing to the new pool.
		effects.clear();
		instance.loadSounds();
	}

	public static void setMode(int mode) {
		soundMode = mode;
	}

	public static int getMode() {
		return soundMode;
	}

	public static int getSong() {
		return currentSong;
	}

	/**
	 * Selects a song; the player of another song is dropped so the next play starts this one.
	 */
	public static void setSong(int song) {
		// Choosing the current song again keeps the player, so music that is already playing goes
		// on without a restart.
		if (song != currentSong) {
			releasePlayer();
		}
		currentSong = song;
	}

	/**
	 * Plays the current song in mode 0. Nothing plays when the song cannot be opened.
	 */
	public static void play() {
		// Modes 1 and 2 never start music, and neither does a missing instance.
		if (soundMode != 0 || instance == null) {
			return;
		}
		if (player == null) {
			// The song number indexes the subclass's raw id array directly, so it must be inside
			// that array.
			player = MediaPlayer.create(context, instance.getRawIds()[currentSong]);
			// create returns null when the resource cannot be prepared, and the player field then
			// stays null.
			if (player == null) {
				return;
			}
			player.setLooping(true);
		}
		// Starting only when not playing lets play be called repeatedly without restarting the
		// song.
		if (!player.isPlaying()) {
			player.start();
		}
	}

	public static void pauseMusic() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	public static void pauseSounds() {
		if (soundPool != null) {
			soundPool.autoPause();
		}
	}

	public static void stop() {
		if (player != null && player.isPlaying()) {
			player.stop();
		}
	}

	/**
	 * Frees the player and the effects; the next getInstance builds them again.
	 */
	public static void release() {
		releasePlayer();
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		// With instance cleared, play does nothing and init throws until a subclass instance is
		// set again.
		instance = null;
	}

	private static void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	public static void playEffect(int id) {
		Object sound = effects.get(id);
		// Effects play in modes 0 and 1. Unknown ids, or any call before init, do nothing.
		if (soundMode != 2 && soundPool != null && sound != null) {
			soundPool.play((Integer) sound, 1f, 1f, 1, 0, 1f);
		}
	}
}
