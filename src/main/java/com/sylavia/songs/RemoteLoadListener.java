package com.sylavia.songs;

/**
 * Fills the track-info fields for one item, then shows dialog 2 after removing dialog 3.
 */
final class RemoteLoadListener implements TrackInfoCallback {
	final /* synthetic */ Audio629634 this$0;
	final /* synthetic */ AudioItem val$item;

	RemoteLoadListener(Audio629634 paramAudio629633, AudioItem paramAudioItem) {
		this.this$0 = paramAudio629633;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackDetails paramTrackInfo) {
		this.this$0.removeDialog(3);
		// The fetch is over.
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// With no tags, artist, album and year are blanked. Title and description always come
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
		// All fields are set before the dialog opens, scrolled to the top.
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
