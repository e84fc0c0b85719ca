package com.sylavia.songs;

/**
 * One entry of an AudioCacheMap: a track filed under its key (the address it is downloaded from),
 * with the path of its file, its size, its stored play position and its state.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, ERROR, CANCELLED
	}

	/** The key the item is filed under; AudioCacheService.getItemPath(fileName) gives its file. */
	public String fileName;
	/** Where the item's file is downloaded to; "" when none. */
	public String downloadPath = "";
	public int size;
	/** The stored play position in milliseconds. */
	public int position;
	/** Set while the item's downloaded file is kept in the cache. */
	public boolean pinned;
	public CacheState state = CacheState.NONE;

	CacheItem(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * A new item with no key, file or state, for callers that found no entry.
	 */
	static CacheItem empty() {
		return new CacheItem("");
	}
}
