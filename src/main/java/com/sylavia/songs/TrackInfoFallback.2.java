/*
 * Shows dialog 2 with only the item's title and file name: it clears dialog 3 and the loading
 * state, blanks the other track fields, binds them and marks the info ready.
 */
package com.sylavia.songs;

final class TrackInfoFallback implements Runnable {

	TrackInfoFallback(Audio629646 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissLoadingState();
		activity.resetTrackInfoViews();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackFileName = item.fileName;
		activity.bindTrackInfo();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}

	final Audio629646 activity;
	final AudioItem item;

}
