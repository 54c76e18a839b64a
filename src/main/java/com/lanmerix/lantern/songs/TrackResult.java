/*
 * Carries one lookup's outcome in a single final field, set only by the constructor.
 */
package com.lanmerix.lantern.songs;

/**
 * What a track lookup found: the track's info, or null when its file has none of the tags.
 */
final class TrackResult {

	final TrackInfo info;

	TrackResult( TrackInfo info ) {
		this.info = info;
	}
}
