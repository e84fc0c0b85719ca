/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and description,
 * leaving artist, album, year and shoutcast empty.
 */
package com.sylavia.songs;

final class Audio629637$18 implements Runnable {

    final Audio629637 audio;
    final AudioItem item;

    Audio629637$18(Audio629637 audio629637, AudioItem audioItem) {
        this.audio = audio629637;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearPendingTrackInfo();
        this.audio.refreshTrackInfoDisplay();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The views are updated only after every field is set, and before showDialog(2), so they
        // show this item's values.
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
