/*
 * Handles a failed track-info request by closing dialog 3 and showing the unable_to_get_track_info
 * toast.
 */
package com.sylavia.songs;

import android.widget.Toast;

final class Audio629640$19 implements Runnable {

    final Audio629640 audio;

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio629640$19(Audio629640 audio629640) {
        this.audio = audio629640;
    }
}
