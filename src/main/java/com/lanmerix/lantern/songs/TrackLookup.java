/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever. It reports on the main
 * thread: a result goes to listener.onTrackResult, and an exception to listener.onError followed
 * by onFailure. AsyncTask makes the fields written in doInBackground visible in onPostExecute.
 */
package com.lanmerix.lantern.songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an item's audio file (a path or a URL) off the main thread, then reports on
 * the main thread to the listener, and when the lookup failed, runs onFailure.
 */
final class TrackLookup extends AsyncTask<AudioItem, Void, TrackResult> {

	/** The audio file could not be opened. */
	static final int ERROR_OPENING = -1;
	/** The tags could not be read. */
	static final int ERROR_READING = -3;

	interface AudioListener {
		void onTrackResult( TrackResult trackResult );

		void onError( String errorMessage, int resultCode );
	}

	private final AudioListener listener;
	private final Runnable onFailure;
	private String errorMessage;
	private int resultCode;

	TrackLookup( AudioListener listener, Runnable onFailure ) {
		this.listener = listener;
		this.onFailure = onFailure;
	}

	@Override
	protected TrackResult doInBackground( AudioItem... items ) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The stage code is set before each step, so after an exception resultCode tells
			// whether opening or reading failed.
			resultCode = ERROR_OPENING;
			// A leading "/" marks a local path; anything else goes through the overload that takes
			// request headers, here an empty map.
			if (items[0].file.startsWith("/")) retriever.setDataSource(items[0].file);
			else retriever.setDataSource(items[0].file, new HashMap<String, String>());
			resultCode = ERROR_READING;
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// When all three tags are missing, the result carries null info, which Audio519660
			// shows as the item's own text only.
			if (artist == null && album == null && genre == null) return new TrackResult(null);
			return new TrackResult(new TrackInfo(artist == null ? "" : artist, album == null ? "" : album, genre == null ? "" : genre));
		} catch (RuntimeException e) {
			errorMessage = e.getMessage();
			// A null result is the failure signal that onPostExecute checks.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute( TrackResult result ) {
		if (result != null) {
			listener.onTrackResult(result);
		} else {
			// onError runs before onFailure, so the error message is stored before the failure
			// toast appears.
			listener.onError(errorMessage, resultCode);
			onFailure.run();
		}
	}
}
