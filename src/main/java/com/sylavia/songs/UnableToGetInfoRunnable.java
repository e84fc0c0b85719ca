package com.sylavia.songs;

import android.widget.Toast;

/**
 * Reports that we were unable to get track information.
 */
final class UnableToGetInfoRunnable implements Runnable {
    final Audio629642 owner;

    UnableToGetInfoRunnable(Audio629642 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before the toast, as the paths that show info do.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
