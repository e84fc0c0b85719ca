/*
 * Fills the Audio629641 track-info fields from the item and the delivered details, then prepares
 * the info dialog and replaces dialog 3 with dialog 2.
 */
package com.sylavia.songs;

/**
 * Receives a track's details and shows the track info dialog.
 */
final class Audio629641$17 implements InfoCallback {

	private final Audio629641	audio;
	private final AudioItem		item;

	Audio629641$17(final Audio629641 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackDetails track) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackTitle = item.title;
		// A null track still shows the dialog, with artist, album and year set to empty strings.
		if (track != null) {
			audio.trackArtist = track.artist;
			audio.trackAlbum = track.album;
			audio.trackYear = track.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.hideTrackInfoProgress();
		audio.showDialog(2);
	}
}
