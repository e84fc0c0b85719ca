/*
 * Runnable that closes dialog 3, runs three of the owner's access methods, and shows dialog 2 with
 * only the item's title and description filled in and the other track-info fields cleared.
 */
package com.sylavia.songs;

final class Audio629647$18
    implements Runnable
{
    final Audio629647 owner;
    final AudioItem item;

    Audio629647$18(Audio629647 audio629647, AudioItem audioitem)
    {
        owner = audio629647;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio629647.access$5300(owner);
        Audio629647.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio629647.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
