package com.sylavia.songs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's index: CacheItems by key, at most maxSize of them. Adding one more drops the
 * least recently used item and deletes its kept file. Its methods are synchronized, since screens
 * read it from background tasks.
 */
public class AudioCacheMap {
	public interface ItemListener {
		void onItemDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** The folder downloads go to, shared by every map; AudioCacheService sets it. */
	static String directory = "";

	ItemListener itemListener;
	StatusListener statusListener;
	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, ItemListener itemListener) {
		this.maxSize = maxSize;
		this.itemListener = itemListener;
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= AudioCacheMap.this.maxSize) {
					return false;
				}
				dropFile(eldest.getValue());
				return true;
			}
		};
	}

	/**
	 * Deletes a dropped item's kept file and tells the item listener how that went.
	 */
	private void dropFile(CacheItem item) {
		if (item.pinned && item.downloadPath.length() > 0) {
			File file = new File(item.downloadPath);
			boolean success = file.delete() || !file.exists();
			if (itemListener != null) {
				itemListener.onItemDeleted(item.fileName, item.downloadPath, success);
			}
		}
	}

	/**
	 * The item under key, added in state NONE if there is none.
	 */
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	private void changed(CacheItem item) {
		if (statusListener != null) {
			statusListener.onStatusChanged(item.fileName, item.state);
		}
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * The stored item itself, or an empty one when key has none.
	 */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.downloadPath : "";
	}

	/**
	 * The key of the item whose file is at path, or "".
	 */
	synchronized String getKey(String path) {
		for (CacheItem item : items.values()) {
			if (item.downloadPath.equals(path)) {
				return item.fileName;
			}
		}
		return "";
	}

	String getDirectory() {
		return directory;
	}

	/**
	 * Where key's file is downloaded to: a name made from the key, in the download folder.
	 */
	String getTempPath(String key) {
		return new File(directory, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
	}

	/**
	 * Whether key's downloaded file is kept; the file itself may since have gone.
	 */
	synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.pinned;
	}

	/**
	 * Adds other's items, which replace this map's items under the same keys.
	 */
	synchronized void mergeFrom(AudioCacheMap other) {
		for (CacheItem item : other.values()) {
			items.put(item.fileName, item);
		}
	}

	private synchronized List<CacheItem> values() {
		return new ArrayList<>(items.values());
	}

	synchronized void setFlag(String key, boolean flag) {
		CacheItem item = itemFor(key);
		if (item.pinned != flag) {
			item.pinned = flag;
			changed(item);
		}
	}

	synchronized void setPath(String key, String path) {
		CacheItem item = itemFor(key);
		if (!item.downloadPath.equals(path)) {
			item.downloadPath = path;
			changed(item);
		}
	}

	synchronized void setSize(String key, int size) {
		CacheItem item = itemFor(key);
		if (item.size != size) {
			item.size = size;
			changed(item);
		}
	}

	synchronized void setPosition(String key, int millis) {
		CacheItem item = itemFor(key);
		if (item.position != millis) {
			item.position = millis;
			changed(item);
		}
	}

	synchronized void setState(String key, CacheItem.CacheState state) {
		CacheItem item = itemFor(key);
		if (item.state != state) {
			item.state = state;
			changed(item);
		}
	}

	synchronized void setSizeAndState(String key, int size, CacheItem.CacheState state) {
		CacheItem item = itemFor(key);
		if (item.size != size || item.state != state) {
			item.size = size;
			item.state = state;
			changed(item);
		}
	}

	/**
	 * Writes the items, least recently used first, as AudioCacheSaver stores them.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeUTF(item.fileName);
			out.writeUTF(item.downloadPath);
			out.writeInt(item.size);
			out.writeInt(item.position);
			out.writeBoolean(item.pinned);
			out.writeUTF(item.state.name());
		}
	}

	/**
	 * Reads a map that write() wrote, holding at most maxSize items, with no listeners.
	 */
	static AudioCacheMap read(DataInputStream in, int maxSize) throws IOException {
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		for (int count = in.readInt(); count > 0; --count) {
			CacheItem item = new CacheItem(in.readUTF());
			item.downloadPath = in.readUTF();
			item.size = in.readInt();
			item.position = in.readInt();
			item.pinned = in.readBoolean();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			map.items.put(item.fileName, item);
		}
		return map;
	}
}
