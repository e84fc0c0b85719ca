/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.sylavia.songs;

import android.widget.Toast;

final class Audio629645$19 implements Runnable {
    final Audio629645 activity;

    Audio629645$19(Audio629645 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
