/*
 * Shows track info for one AudioItem built only from its title and description, with artist,
 * album, year and shoutcast left blank. It first closes dialog 3 and any open track-info dialog.
 */
package com.sylavia.songs;

final class Audio629640$18 implements Runnable {

    final Audio629640 audio;
    final AudioItem item;

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.invalidateTitleBarAndDialogs();
        this.audio.dismissTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // This call comes only after every field above is set, and showDialog(2) follows it.
        this.audio.addInfoFieldsToTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    Audio629640$18(Audio629640 audio629640, AudioItem audioItem) {
        this.audio = audio629640;
        this.item = audioItem;
    }
}
