/*
 * Listener that hands each loaded track, together with the item it was requested for, to the
 * owner's access$3300, and keeps the text of certain responses.
 */
package com.sylavia.songs;

final class Audio629647$16 implements StreamMetadataTask.TrackLoadListener
{
    final Audio629647 owner;
    final AudioItem item;

    Audio629647$16(Audio629647 audio629647, AudioItem audioitem)
    {
        owner = audio629647;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackData trackData)
    {
        Audio629647.access$3300(owner, item, trackData);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // Only codes -3 and -1 store the text in lastHtml; any other code is ignored.
        if (i == -3 || i == -1)
        {
            owner.lastHtml = s;
        }
    }
}
