/*
 * Passes loaded track data to owner.showTrackInfo; on failure, it keeps the returned HTML only for
 * response codes -3 and -1.
 */
package com.sylavia.songs;

/**
 * Shows track information when it has been successfully loaded.
 */
final class TrackMetadataListener implements TrackDataLoader.TrackLoadListener {
    final Audio629642 owner;
    final AudioItem item;

    TrackMetadataListener(Audio629642 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDataLoaded(TrackData metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadFailed(String html, int responseCode) {
        // Other failure codes leave lastBadHtml unchanged and show nothing.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
