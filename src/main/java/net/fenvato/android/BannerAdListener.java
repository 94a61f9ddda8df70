/*
 * Implements the ad library's AdListener for the banner and keeps a reference to the activity it
 * was created for.
 */
package net.fenvato.android;

import com.google.ads.AdListener;

/**
 * Listener of the banner in setupLayout.
 */
final class BannerAdListener implements AdListener {

	final BaseMainActivity activity;

	BannerAdListener(BaseMainActivity activity) {
		this.activity = activity;
	}
}
