package com.sylavia.songs;

/**
 * The audio cache's settings. The app has no settings screen, so they are fixed: downloads are
 * allowed, downloaded files are kept, and queued downloads are started again.
 */
public final class CacheSettings {
	private CacheSettings() {
	}

	/** Whether AudioCacheService may download and delete cached files. */
	static boolean canDownload() {
		return true;
	}

	/** Whether downloaded files are kept in the cache. */
	static boolean isCacheEnabled() {
		return true;
	}

	/** Whether items left QUEUED are queued for download again. */
	static boolean isAutoDownload() {
		return true;
	}
}
