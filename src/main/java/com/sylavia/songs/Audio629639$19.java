/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast with
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.sylavia.songs;

import android.widget.Toast;

final class Audio629639$19 implements Runnable {
    final Audio629639 this$0;

    Audio629639$19(Audio629639 audio629639) {
        this$0 = audio629639;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
