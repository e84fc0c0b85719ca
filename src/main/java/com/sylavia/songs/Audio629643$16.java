/*
 * Receives the result of a track metadata load for one AudioItem on behalf of an Audio629643
 * instance: error codes -3 and -1 keep the page text in its lastBadHtml, and a successful load
 * passes the item and metadata to Audio629643.access$3300.
 */
package com.sylavia.songs;

final class Audio629643$16 implements TrackMetadataLoader.LoadListener {
    final Audio629643 this$0;
    final AudioItem val$item;

    Audio629643$16(Audio629643 paramMediaPlayerRadioList, AudioItem paramAudioItem) {
        this.this$0 = paramMediaPlayerRadioList;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onError(final String pageAsString, int errorCode) {
        // Any other error code is ignored, leaving lastBadHtml as it was.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.this$0.lastBadHtml = pageAsString;
        }
    }

    @Override
    public final void onLoaded(final TrackMetadata metadata) {
        Audio629643.access$3300(this.this$0, this.val$item, metadata);
    }
}
