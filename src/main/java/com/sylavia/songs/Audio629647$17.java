/*
 * Callback that closes dialog 3 and clears the owner's pending metadata request. It then fills the
 * owner's track-info fields from the item and the returned details, resets the scroll position and
 * shows dialog 2.
 */
package com.sylavia.songs;

final class Audio629647$17 implements TrackInfoCallback
{
    final Audio629647 owner;
    final AudioItem item;

    Audio629647$17(Audio629647 audio629647, AudioItem audioitem)
    {
        owner = audio629647;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackinfo)
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than keeping values from an
        // earlier item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
