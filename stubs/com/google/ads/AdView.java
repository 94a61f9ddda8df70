/*
 * Stand-in for the ad service's banner view: an empty view of the banner's place. No ad is
 * requested or shown.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	/**
	 * Size and ad unit id are dropped, so this view gets no banner dimensions, unlike the SDK's
	 * banner.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}
}
