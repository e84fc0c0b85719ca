package com.sylavia.songs;

/**
 * The tags of a track file; a tag the file lacks is null.
 */
final class TrackDetails {
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackDetails(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
