package com.sylavia.songs;

/**
 * A live stream's figures as its SHOUTcast status page gives them.
 */
final class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	/** 1 when the stream is online, 0 when offline */
	final int status;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	/** in kbit/s */
	final int bitrate;
	private final String songTitle;

	/**
	 * The figures in the order of the status page.
	 */
	TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Stands for no figures: callers compare with it by identity.
	 */
	static TrackMetadata empty() {
		return EMPTY;
	}
}
