/*
 * Callback that fills the outer object's track-info fields for one item when its details arrive,
 * then removes dialog 3 and shows dialog 2.
 */
package com.sylavia.songs;

final class Audio629644$17 implements InfoCallback {
    final Audio629644 outer;
    final AudioItem item;

    Audio629644$17(Audio629644 audio629644, AudioItem audioitem) {
        outer = audio629644;
        item = audioitem;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails trackDetails) {
        outer.removeDialog(3);
        Audio629644.access$5300(outer);
        // Title and description always come from the item itself, never from the fetched details.
        outer.trackInfoTitle = item.title;
        if (trackDetails != null) {
            outer.trackInfoArtist = trackDetails.artist;
            outer.trackInfoAlbum = trackDetails.album;
            outer.trackInfoYear = trackDetails.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio629644.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio629644.access$5500(outer);
        outer.showDialog(2);
    }
}
