/*
 * Metadata-load listener bound to one AudioItem: on success it passes the item and its metadata to
 * onTrackMetadataLoaded, and on error codes -3 or -1 it stores the message in lastBadHtml,
 * ignoring other codes.
 */
package com.sylavia.songs;

final class Audio629639$16 implements com.sylavia.songs.MetadataFetchTask.LoadListener {
    final Audio629639 this$0;
    final AudioItem val$item;

    Audio629639$16(Audio629639 audio629639, AudioItem audioitem) {
        this$0 = audio629639;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        this$0.onTrackMetadataLoaded(val$item, trackmetadata);
    }

    @Override
    public final void onLoadError(String s, int i) {
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
