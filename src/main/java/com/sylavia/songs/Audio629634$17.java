package com.sylavia.songs;

/**
 * Fills the track-info fields for one item, then shows dialog 2 after removing dialog 3.
 */
final class Audio629634$17 implements TrackInfoCallback {
	final /* synthetic */ Audio629634 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio629634$17(Audio629634 paramAudio629633, AudioItem paramAudioItem) {
		this.this$0 = paramAudio629633;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		// With no TrackInfo, artist, album and year are blanked. Title and description always come
		// from the item.
		if (paramTrackInfo != null) {
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			this.this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		// All fields are set before the text is shown and before the dialog opens.
		this.this$0.showTrackInfoText();
		this.this$0.showingTrackInfo = true;
		this.this$0.hideAutoScrollTimer();
		this.this$0.showDialog(2);
	}
}
