/*
 * Forwards track data for one AudioItem to the Audio629637 instance for display, and on error may
 * store the failing string as lastFailedUrl.
 */
package com.sylavia.songs;

final class Audio629637$16 implements StreamMetadataTask.TrackLoadListener {

    final Audio629637 audio;
    final AudioItem item;

    Audio629637$16(Audio629637 audio629637, AudioItem audioItem) {
        this.audio = audio629637;
        this.item = audioItem;
    }

    @Override
    public final void onTrackData(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 record the string; any other code is ignored.
        if (i == -3 || i == -1) {
            this.audio.lastFailedUrl = str;
        }
    }
}
