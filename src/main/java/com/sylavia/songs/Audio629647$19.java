/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.sylavia.songs;

import android.widget.Toast;

final class Audio629647$19
    implements Runnable
{
    final Audio629647 owner;

    Audio629647$19(Audio629647 audio629647)
    {
        owner = audio629647;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
