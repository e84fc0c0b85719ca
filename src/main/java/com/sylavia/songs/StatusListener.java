package com.sylavia.songs;

/**
 * Told by an AudioCacheMap when one of its items changes, with the item's key and state.
 */
public interface StatusListener {
	void onStatusChanged(String filename, CacheItem.CacheState state);
}
