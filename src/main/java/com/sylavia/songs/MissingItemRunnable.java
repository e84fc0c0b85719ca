/*
 * When run, closes dialog 3 on Audio629634 and then shows a long toast saying the track info could
 * not be fetched.
 */
package com.sylavia.songs;

import android.widget.Toast;

final class MissingItemRunnable implements Runnable {
	final /* synthetic */ Audio629634 this$0;

	MissingItemRunnable(Audio629634 paramAudio629633) {
		this.this$0 = paramAudio629633;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
