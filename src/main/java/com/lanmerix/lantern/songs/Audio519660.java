/*
 * Lists the tracks of the current playlist and shows a tapped track's tags in a dialog. onCreate
 * registers playlistReceiver, then starts the audio cache service and a playlist load. A load or
 * expand broadcast refills the list through showPlaylist; a NOT_FOUND result triggers
 * expandCatalogue, whose broadcast refills it in turn. A tap shows progress dialog 3 and runs a
 * TrackLookup whose listeners route the result to TrackInfoShower, ItemInfoShower or
 * LookupFailureToast. Each of these writes the shared info fields, and those fields feed dialog 2.
 */
package com.lanmerix.lantern.songs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The app's main screen: lists the tracks of the current playlist, and shows a track's info when
 * it is tapped. Dialog 2 is the info, dialog 3 the progress of the lookup.
 */
public class Audio519660 extends Activity {

	/**
	 * Name of the private file the playlist is loaded from, and the file the expanded catalogue is
	 * saved to.
	 */
	static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * Prefix of the extra keys exchanged with Audio519660_PlaylistManager; each key name is
	 * appended to it, e.g. EXTRA + "STATUS".
	 */
	private static final String EXTRA = "com.lanmerix.lantern.songs.PlaylistManager.extra.";

	/**
	 * Holds the last error message of a failed lookup; clearTrackError resets it whenever a lookup
	 * yields a result.
	 */
	String trackErrorMessage;
	/**
	 * Title of dialog 2; the info fields after it are the inputs of makeInfoText.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean hasTrackInfo;
	/**
	 * Message of dialog 2, built by makeInfoText and read by onCreateDialog when the dialog is
	 * created.
	 */
	private String infoText;
	/**
	 * The list as last shown; its item order matches the adapter rows, and the click listener
	 * relies on that order.
	 */
	private Playlist playlist;
	private ArrayAdapter<String> adapter;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both refresh the rows; a PLAYLIST_NOT_LOADED
			// acts only when its STATUS extra is NOT_FOUND, and every other failure status is
			// ignored.
			if (!intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				showPlaylist();
			} else if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
				expandCatalogue();
			}
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView tracks = findViewById(R.id.tracks);
		tracks.setAdapter(adapter);
		// The row position is used as an index into playlist.items, which holds because
		// showPlaylist adds titles in list order.
		tracks.setOnItemClickListener((parent, view, position, id) -> lookUpTrack(playlist.items.get(position)));
		String broadcast = Audio519660_PlaylistManager.getPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
		filter.addAction(broadcast + "PLAYLIST_EXPANDED");
		filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the services start, so a result broadcast can't arrive
		// while no receiver listens.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(new Intent("com.lanmerix.lantern.songs.AudioCache.action.START", null, this, AudioCacheService.class));
		// The load request is answered asynchronously by one of the three broadcasts registered
		// above.
		startService(Audio519660_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Mirrors the registration in onCreate so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void showPlaylist() {
		playlist = Audio519660_PlaylistManager.getCurrentPlaylist();
		// Clearing first makes a second broadcast replace the rows rather than append duplicates.
		adapter.clear();
		for (AudioItem item : playlist.items) {
			adapter.add(item.title);
		}
	}

	/**
	 * On the first run there is no saved list: the catalogue is expanded into an empty one and
	 * saved, so the next start loads it.
	 */
	private void expandCatalogue() {
		// An empty list becomes current before the expand request is sent.
		Audio519660_PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.PlaylistLoader(), this));
		Intent expand = new Intent(Audio519660_PlaylistManager.getPrefix() + "action.EXPAND", null, this, Audio519660_PlaylistManager.class);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.catalogue_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.catalogue_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.catalogue_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.catalogue_track_types);
		expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
		// Makes the service write the expanded list to PLAYLIST_FILENAME.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	private void lookUpTrack( AudioItem item ) {
		// Every outcome (TrackInfoShower, ItemInfoShower, LookupFailureToast) removes dialog 3
		// again.
		showDialog(3);
		// A new task is created for each tap, because an AsyncTask instance can execute only once.
		new TrackLookup(new TrackListener(this, item), new LookupFailureToast(this)).execute(item);
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.looking_up_track));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	static void showTrackResult( Audio519660 audio, AudioItem item, TrackResult trackResult ) {
		// A result with null info means the file opened but had no artist, album or genre tag;
		// only the item's own text is shown then.
		if (trackResult.info != null) {
			new TrackInfoShower(audio, item).onTrackInfo(trackResult.info);
		} else {
			new ItemInfoShower(audio, item).run();
		}
	}

	/** The info fields are set: the text of dialog 2 is made from them. */
	static void makeInfoText( Audio519660 audio ) {
		// The argument order must match the placeholders of R.string.track_info; the title is not
		// included, as it becomes the dialog title.
		audio.infoText = audio.getString(R.string.track_info, audio.infoArtist, audio.infoAlbum, audio.infoGenre,
				audio.infoComment, audio.infoDescription);
	}

	/** The lookup has a result, so no error stands. */
	static void clearTrackError( Audio519660 audio ) {
		audio.trackErrorMessage = null;
	}

	/** Dialog 2 is made anew for the next info. */
	static void removeInfoDialog( Audio519660 audio ) {
		audio.removeDialog(2);
	}

	/**
	 * Bound to one item; forwards track results to Audio519660 through showTrackResult.
	 */
	static final class TrackListener implements TrackLookup.AudioListener {

		final Audio519660 audio;
		final AudioItem item;

		TrackListener( Audio519660 audio, AudioItem item ) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackResult( TrackResult trackResult ) {
			Audio519660.showTrackResult(audio, item, trackResult);
		}

		@Override
		public final void onError( String errorMessage, int resultCode ) {
			// Only ERROR_READING and ERROR_OPENING store the message. Other codes are ignored.
			switch(resultCode) {
				case TrackLookup.ERROR_READING:
					audio.trackErrorMessage = errorMessage;
					break;
				case TrackLookup.ERROR_OPENING:
					audio.trackErrorMessage = errorMessage;
					break;
			}
		}
	}

	/**
	 * Dialog 3 is removed first. Artist, album and genre are blanked when trackInfo is null.
	 * hasTrackInfo is set before dialog 2 is shown.
	 */
	static final class TrackInfoShower implements TrackInfoCallback {

		final Audio519660 audio;
		final AudioItem item;

		TrackInfoShower( Audio519660 audio, AudioItem item ) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo( TrackInfo trackInfo ) {
			audio.removeDialog(3);
			Audio519660.clearTrackError(audio);
			audio.infoTitle = item.title;
			if (trackInfo != null) {
				audio.infoArtist = trackInfo.artist;
				audio.infoAlbum = trackInfo.album;
				audio.infoGenre = trackInfo.genre;
			} else {
				audio.infoArtist = "";
				audio.infoAlbum = "";
				audio.infoGenre = "";
			}
			audio.infoComment = "";
			audio.infoDescription = item.description;
			// infoText must be built before showDialog(2), because onCreateDialog reads it.
			Audio519660.makeInfoText(audio);
			audio.hasTrackInfo = true;
			// Drops the cached dialog 2 so onCreateDialog rebuilds it with the new text.
			Audio519660.removeInfoDialog(audio);
			audio.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with only the item's title and description. The other fields are blanked.
	 */
	static final class ItemInfoShower implements Runnable {

		final Audio519660 audio;
		final AudioItem item;

		ItemInfoShower( Audio519660 audio, AudioItem item ) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			Audio519660.clearTrackError(audio);
			Audio519660.removeInfoDialog(audio);
			audio.infoTitle = item.title;
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
			audio.infoComment = "";
			audio.infoDescription = item.description;
			Audio519660.makeInfoText(audio);
			audio.hasTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Replaces dialog 3 with a long toast instead of the info dialog.
	 */
	static final class LookupFailureToast implements Runnable {

		final Audio519660 audio;

		LookupFailureToast( Audio519660 audio ) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Runs after TrackListener.onError, so trackErrorMessage is already set when the toast
			// appears.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
