/*
 * Names the stages and outcomes of loading, expanding and saving a playlist; Audio519660 compares
 * the STATUS extra with NOT_FOUND.name() to decide to expand the catalogue.
 */
package com.lanmerix.lantern.songs;

/**
 * What Audio519660_PlaylistManager last did with the playlist.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
