/*
 * Fills the owner's track-info fields from the item's title and description alone, blanking
 * artist, album, year and shoutcast, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.sylavia.songs;

/**
 * Shows track information without artist, album or year details.
 */
final class RefreshInfoRunnable implements Runnable {
    final Audio629642 owner;
    final AudioItem item;

    RefreshInfoRunnable(Audio629642 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoViews();
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
