/*
 * An immutable track record; PlaylistLoader writes the four strings in field order, and
 * TrackLookup treats a file starting with "/" as a local path.
 */
package com.lanmerix.lantern.songs;

/**
 * One track of a playlist. The file is the audio's URI: a URL or a path.
 */
final class AudioItem {

	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem( String file, String title, String description, String trackType ) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
