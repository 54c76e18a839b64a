/*
 * Receives a track's tags; TrackInfoShower implements it to fill and show the info dialog.
 */
package com.lanmerix.lantern.songs;

interface TrackInfoCallback {
	void onTrackInfo( TrackInfo trackInfo );
}
