/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the Audio629643
 * instance.
 */
package com.sylavia.songs;

import android.widget.Toast;

final class Audio629643$19 implements Runnable {
    final Audio629643 this$0;

    Audio629643$19(Audio629643 paramMediaPlayerRadioList) {
        this.this$0 = paramMediaPlayerRadioList;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
