/*
 * Replaces dialog 3 with dialog 2, which shows this item's track info with every other tag field
 * blank; trackInfoTask and pendingTrackItem are cleared first, so no lookup stays pending.
 */
package com.sylavia.songs;

/**
 * Same display as RemoteLoadListener given null: only title and description come from the
 * item.
 */
final class AssetErrorRunnable implements Runnable {
	final /* synthetic */ Audio629634 this$0;
	final /* synthetic */ AudioItem val$item;

	AssetErrorRunnable(Audio629634 paramAudio629633, AudioItem paramAudioItem) {
		this.this$0 = paramAudio629633;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		// Starts the shown info at its top rather than at a scroll position left over from before.
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
