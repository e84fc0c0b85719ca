/*
 * Callback that takes TrackDetails for one AudioItem, copies them with the item's title and
 * description into Audio629637's track-info fields, then dismisses dialog 3 and shows dialog 2.
 */
package com.sylavia.songs;

final class Audio629637$17 implements TrackInfoCallback {

    final Audio629637 audio;
    final AudioItem item;

    Audio629637$17(Audio629637 audio629637, AudioItem audioItem) {
        this.audio = audio629637;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from an earlier track are not shown.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The dialog starts at the top; showDialog(2) fills its views in onPrepareDialog.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
