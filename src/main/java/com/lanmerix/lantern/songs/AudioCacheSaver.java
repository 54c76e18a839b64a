/*
 * Persists a registered cache map from a foreground IntentService, one request at a time. The map
 * is fetched from AudioCacheService by filename and written with AudioCacheMap.save. The outcome
 * goes out as a local broadcast carrying the filename. AudioCacheUpdater reuses startForeground,
 * so both services show the same notification id.
 */
package com.lanmerix.lantern.songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, in the
 * foreground, and broadcasts SAVED, ERROR, or CANCELLED when stopped before it ends.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, a service must go to the foreground at once.
	 */
	static void startForeground( Service service ) {
		// The notification uses the channel "audio_cache" and the id
		// R.id.audio_cache_notification; reusing the id makes a second service replace the same
		// notification.
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.status_saving))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate, before any intent is handled, so the service is in the foreground in
		// time.
		startForeground(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		String filename = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// ERROR is the default, so a filename with no registered map and a failed write both
		// report ERROR.
		String result = "ERROR";
		// Cancellation is checked once, before writing; a save already under way runs to the end.
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.lanmerix.lantern.songs.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lanmerix.lantern.songs.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
