package com.sylavia.songs;

/**
 * Audio629633's fallback when a track can't be opened: shows dialog 2 with only the item's title
 * and description, as the tag callback does when it gets no tags.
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
		new InfoCallback(this.owner, this.item).onTrackInfo(null);
	}
}
