/*
 * Handles the result of a metadata fetch for one item: a success passes the item captured at
 * construction and the metadata to showTrackInfo on Audio629634, and an error may keep its HTML in
 * lastBadHtml.
 */
package com.sylavia.songs;

final class MetadataLoadListener implements MetadataFetchTask.LoadListener {
	final /* synthetic */ Audio629634 this$0;
	final /* synthetic */ AudioItem val$item;

	MetadataLoadListener(Audio629634 paramAudio629633, AudioItem paramAudioItem) {
		this.this$0 = paramAudio629633;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata paramTrackData) {
		// The item comes from construction, not from the callback.
		this.this$0.showTrackInfo( this.val$item, paramTrackData );
	}

	@Override
	public final void onError(String htmlSnippet, int error) {
		// Keep the HTML for result codes -3 and -1:
		if (error == -3 || error == -1) {
			this.this$0.lastBadHtml = htmlSnippet;
		}
	}
}
