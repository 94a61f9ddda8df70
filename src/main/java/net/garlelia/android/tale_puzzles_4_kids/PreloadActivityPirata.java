/*
 * Shows the bg drawable full-screen and starts a PiratePreloadThread, which is given the activity.
 * The navigated and waiting flags are package-visible state that the thread can reach.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Splash screen shown when the licence is refused; its thread opens the game.
 */
public final class PreloadActivityPirata extends Activity {

	boolean navigated = false;
	boolean waiting = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View splash = new View(this);
		splash.setBackgroundResource(R.drawable.bg);
		setContentView(splash);
		new PiratePreloadThread(this).start();
	}
}
