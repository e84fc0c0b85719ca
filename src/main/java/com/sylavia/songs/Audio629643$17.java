/*
 * Fills an Audio629643 instance's track fields once track details arrive for one AudioItem. It
 * closes dialog 3, takes the title and description from the item and the artist, album and year
 * from the details, then marks the info available and opens dialog 2.
 */
package com.sylavia.songs;

final class Audio629643$17 implements InfoCallback {
    final Audio629643 this$0;
    final AudioItem val$item;

    Audio629643$17(Audio629643 paramMediaPlayerRadioList, AudioItem paramAudioItem) {
        this.this$0 = paramMediaPlayerRadioList;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(final TrackDetails trackDetails) {
        this.this$0.removeDialog(3);
        Audio629643.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // Null details leave artist, album and year as empty strings, never null.
        if (trackDetails != null) {
            this.this$0.trackArtist = trackDetails.artist;
            this.this$0.trackAlbum = trackDetails.album;
            this.this$0.trackYear = trackDetails.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio629643.access$5100(this.this$0);
        this.this$0.trackInfoAvailable = true;
        Audio629643.access$5500(this.this$0);
        // show the track info dialog
        this.this$0.showDialog(2);
    }
}
