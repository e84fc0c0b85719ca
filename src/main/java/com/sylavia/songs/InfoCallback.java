package com.sylavia.songs;

/**
 * Audio629633's callback for a track's tags: fills the track-info fields for the item, then shows
 * dialog 2 after removing dialog 3.
 */
final class InfoCallback implements TrackInfoCallback {
	final Audio629633 owner;
	final AudioItem item;

	InfoCallback(Audio629633 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		this.owner.removeDialog(3);
		// The fetch is over.
		this.owner.trackInfoTask = null;
		this.owner.gettingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// With no details, artist, album and year are blanked. Title and description always come
		// from the item.
		if (details != null) {
			this.owner.trackInfoArtist = details.artist;
			this.owner.trackInfoAlbum = details.album;
			this.owner.trackInfoYear = details.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
