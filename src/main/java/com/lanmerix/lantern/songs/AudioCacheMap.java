/*
 * Holds the cache state of each audio key in a concurrent map. Status changes notify a status
 * listener, and path changes delete the replaced file through a FileDeleteTask and notify a delete
 * listener. load and save read and write the magic number, the entry count, then key, status,
 * downloaded flag and path for each entry. Progress is kept in memory only.
 */
package com.lanmerix.lantern.songs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached audio items of one cache file, keyed by the audio's URI. Saved to and loaded from the
 * app's private files.
 */
public class AudioCacheMap {

	/**
	 * Shared instance without a delete listener; anything stored in it is seen by every holder.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * First int of a cache file; load rejects any file whose first int differs.
	 */
	private static final int MAGIC = 0x41434d31;

	public interface CacheDeleteListener {
		void onDeleted( String key, String path, boolean result );
	}

	/**
	 * Listeners are volatile and copied into a local before the null check, so a concurrent reset
	 * to null can't strike between check and call.
	 */
	volatile CacheDeleteListener deleteListener;
	volatile AudioCacheApi.StatusListener statusListener;
	/**
	 * A ConcurrentHashMap rejects null keys, so every method given a null key throws
	 * NullPointerException.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap( CacheDeleteListener deleteListener ) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Takes in the other map's items; where both have a key, the other map's item wins.
	 */
	void merge( AudioCacheMap other ) {
		items.putAll(other.items);
	}

	private CacheItem item( String key ) {
		// Creates and stores a READY item on first use, so the setters always change an entry that
		// is kept in the map.
		return items.computeIfAbsent(key, k -> new CacheItem());
	}

	void setStatus( String key, CacheItem.ItemStatus status ) {
		CacheItem item = item(key);
		// Equal status means no callback, so the listener only hears real transitions.
		if (item.status == status) return;
		item.status = status;
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	void setProgress( String key, int progress ) {
		item(key).progress = progress;
	}

	void setDownloaded( String key, boolean downloaded ) {
		item(key).downloaded = downloaded;
	}

	boolean hasItem( String key ) {
		return items.containsKey(key);
	}

	CacheItem getItem( String key ) {
		CacheItem item = items.get(key);
		// An unknown key gets a fresh placeholder that is not stored, so changes made to it never
		// reach the map.
		return item != null ? item : CacheItem.empty();
	}

	boolean isCached( String key ) {
		CacheItem item = items.get(key);
		// Both the downloaded flag and a non-empty path are required; the default path "" counts
		// as no file.
		return item != null && item.downloaded && item.path.length() > 0;
	}

	String getPath( String key ) {
		return getItem(key).path;
	}

	/**
	 * A new path for a key deletes the file at its old path in the background.
	 */
	void setPath( final String key, String path ) {
		CacheItem item = item(key);
		final String oldPath = item.path;
		item.path = path;
		// Nothing is deleted when the old path is empty, unchanged, or already missing from disk.
		if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
			new FileDeleteTask(success -> {
				CacheDeleteListener listener = deleteListener;
				if (listener != null) listener.onDeleted(key, oldPath, success);
			}).execute(oldPath);
		}
	}

	/**
	 * The folder downloads go to: the app's music folder in external storage.
	 */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.lanmerix.lantern.songs/files/" + Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the URI's last segment that no file takes yet, e.g.
	 * song.mp3, then song-1.mp3.
	 */
	String createPath( String uri ) {
		String name = Uri.parse(uri).getLastPathSegment();
		// A URI without a last segment, such as a bare host, falls back to the name "audio".
		if (name == null || name.length() == 0) name = "audio";
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot in the base: ".mp3" has no extension and becomes ".mp3-1" on
		// a clash, while "song.mp3" splits into "song" and ".mp3".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// Numbering starts at 1 and stops at the first free name: if song.mp3 and song-1.mp3
		// exist, song-2.mp3 is returned.
		for (int i = 1; file.exists(); i++) {
			file = new File(getDirectory(), base + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Throws FileNotFoundException when the file is missing, IOException when it can't be read.
	 */
	static AudioCacheMap load( Context context, String filename ) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			if (in.readInt() != MAGIC) throw new IOException(filename + " is not an audio cache");
			AudioCacheMap map = new AudioCacheMap(null);
			// A zero or negative count yields an empty map.
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
				item.downloaded = in.readBoolean();
				item.path = in.readUTF();
				map.items.put(key, item);
			}
			return map;
		}
	}

	void save( Context context, String filename ) throws IOException {
		// Copying first makes the written count match the entries written, even while other
		// threads change the live map.
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		// MODE_PRIVATE replaces any earlier content of the file.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(MAGIC);
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().status.name());
				out.writeBoolean(entry.getValue().downloaded);
				out.writeUTF(entry.getValue().path);
			}
		}
	}
}
