/*
 * Shows track info for one AudioItem without fetched details. After closing dialog 3 it sets only
 * the title and description from the item, blanks artist, album, year and shoutcast, marks the
 * info available and opens dialog 2.
 */
package com.sylavia.songs;

final class Audio629643$18 implements Runnable {
    final Audio629643 this$0;
    final AudioItem val$item;

    Audio629643$18(Audio629643 paramMediaPlayerRadioList, AudioItem paramAudioItem) {
        this.this$0 = paramMediaPlayerRadioList;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio629643.access$5300(this.this$0);
        // Here access$5500 runs before the fields are set, whereas Audio629643$17 calls it after
        // them.
        Audio629643.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio629643.access$5100(this.this$0);
        this.this$0.trackInfoAvailable = true;
        this.this$0.showDialog(2);
    }
}
