/*
 * When track details arrive, removes dialog 3, ends the activity's loading state, fills its track
 * fields from the item and the details, binds them, marks the info ready and shows dialog 2.
 */
package com.sylavia.songs;

final class TrackDetailsCallback implements InfoCallback {

	TrackDetailsCallback(Audio629646 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackDetails details) {
		activity.removeDialog(3);
		activity.dismissLoadingState();
		activity.trackTitle = item.title;
		// Null details leave artist, album and year blank rather than stale from an earlier track.
		if (details != null) {
			activity.trackArtist = details.artist;
			activity.trackAlbum = details.album;
			activity.trackYear = details.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackFileName = item.fileName;
		activity.bindTrackInfo();
		activity.trackInfoReady = true;
		activity.resetTrackInfoViews();
		activity.showDialog(2);
	}

	final Audio629646 activity;
	final AudioItem item;

}
