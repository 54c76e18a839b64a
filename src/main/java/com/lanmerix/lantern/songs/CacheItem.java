/*
 * Holds the mutable cache state of one audio key; fields are volatile because services and
 * listeners read them from different threads. The default path "" means no stored file, and status
 * starts at READY.
 */
package com.lanmerix.lantern.songs;

/**
 * One audio item of the cache: its download status, progress, and the file it is stored in.
 */
public final class CacheItem {

	public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public volatile ItemStatus status = ItemStatus.READY;
	public volatile boolean downloaded;
	public volatile String path = "";
	public volatile int progress;

	public static CacheItem empty() {
		// Returns a new instance each call, so no caller can change a value another caller holds.
		return new CacheItem();
	}
}
