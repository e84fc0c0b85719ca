/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.sylavia.songs;

import android.widget.Toast;

final class Audio629637$19 implements Runnable {

    final Audio629637 audio;

    Audio629637$19(Audio629637 audio629637) {
        this.audio = audio629637;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
