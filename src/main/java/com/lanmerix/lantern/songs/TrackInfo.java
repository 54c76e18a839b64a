/*
 * Holds a track's artist, album and genre; TrackLookup turns missing tags into empty strings
 * before creating one.
 */
package com.lanmerix.lantern.songs;

/**
 * The tags of a track that the info dialog shows besides the item's own title and description.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String genre;

	TrackInfo( String artist, String album, String genre ) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
