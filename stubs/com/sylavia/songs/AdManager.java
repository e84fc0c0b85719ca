package com.sylavia.songs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner SDK, which is not part of this project: it shows no ad.
 * The screens call it as they would the real one, so their ad slot stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	/**
	 * Would load a banner into the slot; the slot is left as it is.
	 */
	static void loadBanner(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Would reload the banners when a screen comes back.
	 */
	static void refresh() {
	}
}
