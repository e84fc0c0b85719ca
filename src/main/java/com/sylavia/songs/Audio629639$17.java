/*
 * Callback that replaces dialog 3 with dialog 2 showing details of the captured item. The title
 * and description come from the item, and artist, album and year come from the details. The
 * shoutcast field is always cleared, and the dialog view reference is cleared just before
 * showDialog(2).
 */
package com.sylavia.songs;

final class Audio629639$17 implements InfoCallback {
    final Audio629639 this$0;
    final AudioItem val$item;

    Audio629639$17(Audio629639 audio629639, AudioItem audioitem) {
        this$0 = audio629639;
        val$item = audioitem;
    }

    @Override
    public final void onInfo(TrackDetails trackdetails) {
        this$0.removeDialog(3);
        this$0.setTrackInfoDialogView();
        this$0.trackInfoTitle = val$item.title;
        // When details are null the fields are set to empty strings, so the dialog shows no values
        // left from an earlier track.
        if(trackdetails != null) {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.clearTrackInfoDialogViewReference();
        this$0.showDialog(2);
    }
}
