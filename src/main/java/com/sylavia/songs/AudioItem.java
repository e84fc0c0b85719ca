package com.sylavia.songs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track type of the playlist data decides where it comes from: an
 * asset under the playlist's folder, a remote file, a live stream, or a remote playlist that the
 * playlist manager expands into its entries.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track comes from, named by the track types of the playlist data.
	 */
	public enum Source {
		ASSET, REMOTE, STREAM, PLAYLIST;

		/**
		 * A live stream has no end and no file: it can't be cached or set as a sound.
		 */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Reads a track type of the playlist data; anything unknown is a remote file.
		 */
		static Source fromType(String type) {
			if (type != null) {
				for (Source source : values()) {
					if (source.name().equalsIgnoreCase(type.trim())) {
						return source;
					}
				}
			}
			return REMOTE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		return source == Source.ASSET;
	}

	/**
	 * Only a remote file can be downloaded into the cache.
	 */
	boolean isCacheable() {
		return source == Source.REMOTE;
	}

	/**
	 * A remote file or stream has an address worth sharing; an asset has none.
	 */
	boolean isShareable() {
		return source == Source.REMOTE || source == Source.STREAM;
	}

	/**
	 * The same track: the same address and source.
	 */
	boolean isSameAs(AudioItem other) {
		return other != null && source == other.source && uri != null && uri.equals(other.uri);
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
