/*
 * Listener tied to an activity and an audio item. On success it passes both, with the metadata, to
 * Audio629645.onMetadataLoaded.
 */
package com.sylavia.songs;

final class Audio629645$16 implements MetadataFetchTask.LoadListener {
    final Audio629645 activity;
    final AudioItem item;

    Audio629645$16(Audio629645 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        Audio629645.onMetadataLoaded(activity, item, metadata);
    }

    @Override
    public final void onError(String url, int flags) {
        // The URL is kept only for flag values -3 and -1; any other flag is ignored.
        if (flags == -3 || flags == -1) {
            activity.lastBadHtml = url;
        }
    }
}
