package com.sylavia.songs;

/**
 * Audio629633's listener for a live stream's status page: shows what was read for the item, and
 * keeps the address of a stream whose page is bad so that it is not fetched again.
 */
final class StreamInfoCallback implements MetadataFetchTask.LoadListener {
	final Audio629633 owner;
	final AudioItem item;

	StreamInfoCallback(Audio629633 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only a page that does not parse (-1) or an HTTP error (-3) is kept; no answer (-2) is not.
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
