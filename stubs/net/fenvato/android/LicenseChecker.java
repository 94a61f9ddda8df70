/*
 * Stand-in for the licence service's client. There is no licence server here, so it always
 * refuses: the licence is never verified and the copy is always taken as unlicensed.
 */
package net.fenvato.android;

import android.app.Activity;

public final class LicenseChecker {

	private LicenseChecker() {
	}

	public static boolean isVerified() {
		return false;
	}

	public static boolean isPirated(Activity activity) {
		return true;
	}
}
