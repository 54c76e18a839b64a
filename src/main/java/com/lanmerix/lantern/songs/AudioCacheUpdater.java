/*
 * Records a completed download in the cache: marks the key downloaded at the new path, sets its
 * status and writes the file. The map is taken from AudioCacheService's registry when one is
 * registered under the filename; otherwise it is loaded from disk. It runs in the foreground
 * through AudioCacheSaver.startForeground.
 */
package com.lanmerix.lantern.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it started under (AUDIO_CACHE_FILENAME): marks
 * KEY downloaded at PATH in the map registered under that name, or in the file's own map, and
 * writes the file. Broadcasts SAVED, ERROR, or CANCELLED when stopped before it ends, each with
 * the intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		String filename = intent.getStringExtra("com.lanmerix.lantern.songs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.lanmerix.lantern.songs.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// A file that is missing or unreadable throws here and ends as ERROR.
			if (map == null) map = AudioCacheMap.load(this, filename);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				// Path first, so a replaced file at the old path is deleted; the status change
				// comes last, so a listener sees an item already marked downloaded with its path
				// set.
				map.setPath(key, intent.getStringExtra("com.lanmerix.lantern.songs.extra.PATH"));
				map.setDownloaded(key, true);
				map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.lanmerix.lantern.songs.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, so receivers can match KEY, PATH and the cache filename.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
