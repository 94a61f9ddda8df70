/*
 * Waits on a background thread, sleeping in 250 ms steps for 2 seconds. It then opens
 * MainActivity, marks the preload activity as navigated and no longer waiting, and finishes it.
 * The finally block does this even when sleeping throws.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import android.content.Intent;

final class PiratePreloadThread extends Thread {

	final PreloadActivityPirata activity;
	int time = 0;

	PiratePreloadThread(PreloadActivityPirata preloadActivity) {
		this.activity = preloadActivity;
	}

	@Override
	public final void run() {
		int maxTime = 2000;
		
		try { 
			super.run();
			while( time < maxTime) {
				sleep(250);
				time += 250;
			}
		}
		catch (Exception e) {
			System.out.println("EXc="+e);
		}
		finally{
			Intent intent = new Intent(activity, MainActivity.class);
			activity.startActivity(intent);
			activity.navigated = true;
			activity.waiting = false;
			activity.finish();
		}
	}
}
