/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.sylavia.songs;

import android.widget.Toast;

final class Audio629644$19 implements Runnable {
    final Audio629644 outer;

    Audio629644$19(Audio629644 audio629644) {
        outer = audio629644;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
