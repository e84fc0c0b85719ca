package com.sylavia.songs;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Names what a screen plays: the source is the screen's own label resource.
 */
public final class ColorHelper {
	private ColorHelper() {
	}

	/**
	 * The screen's label resource, or the app's when the screen has none.
	 */
	static int getAccentColor(Activity activity) {
		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
			return info.labelRes != 0 ? info.labelRes : info.applicationInfo.labelRes;
		}
		catch (PackageManager.NameNotFoundException e) {
			return activity.getApplicationInfo().labelRes;
		}
	}

	static String getColorName(Activity activity, int sourceId) {
		return sourceId > 0 ? activity.getString(sourceId) : String.valueOf(activity.getTitle());
	}
}
