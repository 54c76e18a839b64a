/*
 * Runs on an IntentService worker thread, one request at a time. Each request loads the named
 * cache file, registers its map under the filename and reports the outcome as a local broadcast.
 * The action name is this class's broadcast prefix plus the result word.
 */
package com.lanmerix.lantern.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file FILENAME, registers its map with AudioCacheService and broadcasts
 * LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when stopped before it ends. MERGE_AND_DELETE is
 * echoed in each broadcast.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Set from the main thread in onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		String filename = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.load(this, filename);
			// Cancellation is checked only after the whole file has been read, so a cancelled load
			// still reads it but registers nothing.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.putCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.lanmerix.lantern.songs.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lanmerix.lantern.songs.extra.FILENAME", filename);
		broadcast.putExtra("com.lanmerix.lantern.songs.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.lanmerix.lantern.songs.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
