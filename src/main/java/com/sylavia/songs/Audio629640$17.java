/*
 * Handles a finished track-info fetch for one AudioItem. It closes dialog 3, clears the
 * pending-fetch fields, fills the track-info fields on Audio629640 from the item and the fetched
 * details, resets the scroll position and opens dialog 2.
 */
package com.sylavia.songs;

final class Audio629640$17 implements TrackInfoCallback {

    final Audio629640 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackDetails info) {
        this.audio.removeDialog(3);
        // The fetch is over.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfo = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so no values from an
        // earlier track carry over.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    Audio629640$17(Audio629640 audio629640, AudioItem audioItem) {
        this.audio = audio629640;
        this.item = audioItem;
    }
}
