/*
 * Passes loaded track metadata, with its item, to the activity's track info dialog.
 */
package com.sylavia.songs;

final class TrackInfoLoadListener implements TrackMetadataLoader.LoadListener {

	TrackInfoLoadListener(Audio629646 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		activity.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onStatus(String status, int errorCode) {
		// Only error codes -1 and -3 store the status message on the activity; any other code is
		// ignored.
		if (errorCode == -1 || errorCode == -3) {
			activity.statusMessage = status;
		}
	}

	final Audio629646 activity;
	final AudioItem item;

}
