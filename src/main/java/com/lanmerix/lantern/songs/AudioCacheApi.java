/*
 * Lets a client register one listener that is told the key and new status each time a cached
 * item's status actually changes.
 */
package com.lanmerix.lantern.songs;

/**
 * What a bound client of the audio cache can ask of it besides the service's public calls.
 */
public interface AudioCacheApi {

	interface StatusListener {
		void onStatusChanged( String key, CacheItem.ItemStatus status );
	}

	void setStatusListener( StatusListener listener );
}
