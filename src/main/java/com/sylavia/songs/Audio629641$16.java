package com.sylavia.songs;

/**
 * Receives the result of a track metadata lookup.
 */
final class Audio629641$16 implements MetadataFetchTask.LoadListener {

	private final Audio629641	audio;
	private final AudioItem		item;

	Audio629641$16(final Audio629641 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		// The item shown is the one captured when this listener was created, not whichever item is
		// current now.
		audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String e, final int errorType) {
		// Remember the error message for these error types
		if (errorType == -3 || errorType == -1) {
			// Errors of any other type are dropped without recording a message.
			audio.lastErrorDetail = e;
		}
	}
}
