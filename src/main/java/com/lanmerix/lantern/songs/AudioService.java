/*
 * Keeps two process-wide references for playback: playlistLoaded stores the list to follow, and
 * playlistExpanded stores the list that an expansion replaced. Both fields are volatile, so any
 * thread sees the latest assignment.
 */
package com.lanmerix.lantern.songs;

/**
 * Stand-in for the app's playback service, which is not part of this fragment and plays nothing
 * here. It only records the list it is to play.
 */
final class AudioService {

	/** The list that playback follows. */
	static volatile Playlist playlist;
	/** The list that an expanded one replaced; the new list keeps its place. */
	static volatile Playlist replacedPlaylist;

	static void playlistLoaded( Playlist list ) {
		playlist = list;
	}

	static void playlistExpanded( Playlist oldList ) {
		replacedPlaylist = oldList;
	}
}
