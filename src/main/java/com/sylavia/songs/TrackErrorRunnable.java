package com.sylavia.songs;

/**
 * Audio629633's fallback when a track can't be opened: shows dialog 2 with only the item's title
 * and description.
 */
final class TrackErrorRunnable implements Runnable {
	final Audio629633 owner;
	final AudioItem item;

	TrackErrorRunnable(Audio629633 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
