/*
 * Splash delay thread that counts 250 ms steps toward 2 seconds. Afterwards, or when sleeping
 * throws, it checks LicenseChecker.isPirated. If that is true, it sets up music and scores and
 * opens PreloadActivityPirata. The preload activity is finished in every case.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import android.content.Intent;

import net.fenvato.android.LicenseChecker;
import net.fenvato.android.ScoreStore;

final class PreloadThread extends Thread {
	final PreloadActivity activity;
	int time = 0;

	PreloadThread(PreloadActivity preloadActivity) {
		this.activity = preloadActivity;
	}

	@Override
	public final void run() {
		int maxTime = 2000;
		
		try {
			super.run();
			while( time < maxTime) {
				sleep(250);
				
				// While isVerified is true the time does not advance, so the loop keeps sleeping
				// until that changes or sleep throws.
				if(!LicenseChecker.isVerified()) {
					time += 250;
				}
			}
		}
		catch (Exception e) {
			System.out.println("EXc="+e);
		}
		finally{
			if(LicenseChecker.isPirated(activity)) {
				MusicManager.getInstance(activity);
				ScoreStore.init(activity);
				Intent intent = new Intent(activity, PreloadActivityPirata.class);
				activity.startActivity(intent);
				activity.navigated = true;
				activity.waiting = false;
 
			}
			activity.finish();
		}
	}
}
