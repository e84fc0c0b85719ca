/*
 * Removes dialog 3 and hides the progress, then fills only the item's title and description,
 * blanks artist, album, year and shoutcast, and shows dialog 2; these are the same values
 * Audio629641$17 sets for a null track.
 */
package com.sylavia.songs;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio629641$18 implements Runnable {

	private final Audio629641	audio;
	private final AudioItem		item;

	Audio629641$18(final Audio629641 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.hideTrackInfoProgress();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
