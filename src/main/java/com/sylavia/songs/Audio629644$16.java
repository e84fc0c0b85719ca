/*
 * Receives the metadata fetch result for one audio item and hands successful metadata to the outer
 * object together with that item.
 */
package com.sylavia.songs;

final class Audio629644$16 implements MetadataFetchTask.LoadListener {
    final Audio629644 outer;
    final AudioItem item;

    Audio629644$16(Audio629644 audio629644, AudioItem audioitem) {
        outer = audio629644;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        Audio629644.access$3300(outer, item, trackMetadata);
    }

    @Override
    public final void onMetadataError(String response, int HttpStatus) {
        // The response text is kept only for these two codes; any other code is ignored, and
        // lastBadHtml keeps its previous value.
        if (HttpStatus == -3 || HttpStatus == -1) {
            outer.lastBadHtml = response;
        }
    }
}
