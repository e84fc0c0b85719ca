/*
 * Called with loaded track info: fills the owner's fields from the item and the info, refreshes
 * the views, then resets the track info before swapping dialog 3 for dialog 2.
 */
package com.sylavia.songs;

/**
 * Shows track information when it has been successfully loaded.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio629642 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio629642 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoViews();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfo();
        owner.showDialog(2);
    }
}
