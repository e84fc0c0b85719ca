package com.sylavia.songs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen: it sets the screen's content and toolbar, offers the Up arrow when a
 * parent screen is reachable, reports the toolbar colours once they are known and asks for the
 * ad a moment after the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	private static final long AD_LOAD_DELAY_MILLIS = 1000;

	private final Handler adHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether any screen that getParentClassNamesArray names is in the app.
	 */
	public static class ParentChecker {
		boolean isReachable(Activity activity, String navigationStyle) {
			if (activity instanceof AndromoActivity) {
				for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
					try {
						Class.forName(className);
						return true;
					}
					catch (ClassNotFoundException e) {
						// Not in this app: look at the next one.
					}
				}
			}
			return false;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	/**
	 * Called with the toolbar colour and the accent for the controls, each -1 when unknown.
	 */
	protected void onToolbarSwatchReady(int colorSet, int accentColor) {
	}

	/**
	 * Called a moment after the screen is created, for the ad banner.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else {
				actionBar.hide();
			}
		}
		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	protected void onDestroy() {
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * The screen's own items are inflated by then; the base adds none, so withBaseItems is false
	 * on every screen.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean withBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}
}
