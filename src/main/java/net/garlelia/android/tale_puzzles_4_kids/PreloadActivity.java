/*
 * Shows the bg_logo_trans drawable as a full-screen view and hands control to a PreloadThread. The
 * flags are package-visible state shared with that thread.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher splash screen; its thread checks the licence and moves on.
 */
public final class PreloadActivity extends Activity {

	boolean navigated = false;
	boolean waiting = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View splash = new View(this);
		splash.setBackgroundResource(R.drawable.bg_logo_trans);
		setContentView(splash);
		new PreloadThread(this).start();
	}
}
