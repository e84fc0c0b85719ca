package com.sylavia.songs;

/**
 * Listener for loading one AudioItem; loaded data is applied to that same item.
 */
final class Audio629634$16 implements TrackLoader.TrackLoadListener {
	final /* synthetic */ Audio629634 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio629634$16(Audio629634 paramAudio629633, AudioItem paramAudioItem) {
		this.this$0 = paramAudio629633;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackLoaded(TrackData paramTrackData) {
		this.this$0.updateTackInfoFromTrackData( this.val$item, paramTrackData );
	}

	@Override
	public final void onLoadResult(String htmlSnippet, int error) {
		// Keep the HTML for result codes -3 and -1:
		if (error == -3 || error == -1) {
			// Other result codes leave the HTML kept earlier unchanged.
			this.this$0.lastBadHtml = htmlSnippet;
		}
	}
}
