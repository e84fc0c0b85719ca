package com.sylavia.songs;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource a theme attribute points at, such as a style, or 0 when the theme lacks it.
	 */
	static int getAttrResourceId(Activity activity, int attr) {
		TypedValue value = new TypedValue();
		return activity.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The activity seen through another theme, such as the toolbar's.
	 */
	static Context wrapTheme(Activity activity, int themeResId) {
		return new ContextThemeWrapper(activity, themeResId);
	}

	/**
	 * The colour of a theme attribute, or 0 when the theme lacks it.
	 */
	static int resolveColor(Activity activity, int attr) {
		TypedValue value = new TypedValue();
		if (!activity.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId != 0 ? activity.getResources().getColor(value.resourceId) : value.data;
	}

	/**
	 * The theme's primary text colour, which icons on its background use too.
	 */
	static int getTextColor(Context context) {
		TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		try {
			return array.getColor(0, Color.BLACK);
		}
		finally {
			array.recycle();
		}
	}

	/**
	 * The colour dimmed by the theme's disabled alpha, for a control that is off.
	 */
	static int getInactiveColor(Context context, int color) {
		TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		try {
			float alpha = array.getFloat(0, 0.5f);
			return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
		}
		finally {
			array.recycle();
		}
	}
}
