/*
 * Receives the result of a metadata fetch for one AudioItem and reports it to the Audio629640
 * instance it was created with.
 */
package com.sylavia.songs;

final class Audio629640$16 implements MetadataFetcher.Callback {

    final Audio629640 audio;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        this.audio.addHistoryItem(this.item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 keep the message, in lastBadHtml; every other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = errorMessage;
        }
    }

    Audio629640$16(Audio629640 audio629640, AudioItem audioItem) {
        this.audio = audio629640;
        this.item = audioItem;
    }
}
