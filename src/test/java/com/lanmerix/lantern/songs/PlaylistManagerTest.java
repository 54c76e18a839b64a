/*
 * Runs Audio519660_PlaylistManager actions through Host and reads the broadcast each one ends in,
 * covering save and reload, expanding a list from string-array resources, load failures and
 * cancelling. run starts the intent and awaits the named broadcast, returning null after 10
 * seconds, so an unexpected reply fails at the next call on the result. The static current
 * playlist is cleared before every test, and a test sets it when an action needs a list.
 */
package com.lanmerix.lantern.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions and broadcasts share this prefix, while extras use the one below.
	 */
	private static final String PREFIX = "com.lanmerix.lantern.songs.Audio519660.PlaylistManager.";
	private static final String EXTRA = "com.lanmerix.lantern.songs.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();

	@Before
	public void listen() {
		Audio519660_PlaylistManager.setCurrentPlaylist(null);
		host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
				PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
	}

	@After
	public void close() {
		host.close();
	}

	private Intent action( String name, String filename ) {
		// FILENAME is put even when it is null, as for CANCEL.
		return new Intent(PREFIX + "action." + name, null, app, Audio519660_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
	}

	/** Starts the service with the intent and waits for the broadcast it ends in. */
	private Intent run( Intent intent, String broadcast ) {
		host.start(intent);
		return host.await(PREFIX + "broadcast." + broadcast);
	}

	/**
	 * Sets every field to a value other than its default, so a save and reload or an expand that
	 * dropped any of them fails assertSamePlaylist.
	 */
	private static Playlist list( String id, AudioItem... items ) {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.id = id;
		loader.title = "Evening";
		loader.currentIndex = 1;
		loader.repeatMode = 2;
		loader.shuffleMode = 1;
		loader.position = 4321;
		for (AudioItem item : items) loader.items.add(item);
		return new Playlist(loader, null);
	}

	private static void assertSamePlaylist( Playlist expected, Playlist actual ) {
		assertEquals(expected.id, actual.id);
		assertEquals(expected.title, actual.title);
		assertEquals(expected.currentIndex, actual.currentIndex);
		assertEquals(expected.repeatMode, actual.repeatMode);
		assertEquals(expected.shuffleMode, actual.shuffleMode);
		assertEquals(expected.position, actual.position);
		assertEquals(expected.items.size(), actual.items.size());
		for (int i = 0; i < expected.items.size(); i++) {
			AudioItem a = expected.items.get(i);
			AudioItem b = actual.items.get(i);
			// Compares the four item fields at once, as one joined string.
			assertEquals(a.file + a.title + a.description + a.trackType, b.file + b.title + b.description + b.trackType);
		}
	}

	@Test
	public void savedListLoadsBackFresh() {
		Playlist saved = list("list-7", new AudioItem("https://songs.invalid/a.mp3", "A", "First", "song"),
				new AudioItem("/music/b.ogg", "B", "Second", "talk"));
		Audio519660_PlaylistManager.setCurrentPlaylist(saved);
		assertEquals("saved", run(action("SAVE", "saved"), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		// With the current list cleared, the load below is the only source of the playlist that
		// gets compared.
		Audio519660_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = run(Audio519660_PlaylistManager.createLoadIntent(app, "saved"), "PLAYLIST_LOADED");
		assertEquals("list-7", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A successful load sets the status to FRESH and clears the loading flag.
		assertEquals(PlaylistStatus.FRESH, Audio519660_PlaylistManager.readStatus(app));
		assertFalse(Audio519660_PlaylistManager.isLoading(app));
		assertSamePlaylist(saved, Audio519660_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandBuildsFromArraysKeepsPlaceAndSaves() {
		Audio519660_PlaylistManager.setCurrentPlaylist(list("list-3"));
		// Each resource array gives one item field by index, so the four arrays are expected to be
		// as long as titles.
		Intent expand = action("EXPAND", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.catalogue_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.catalogue_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.catalogue_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.catalogue_track_types);
		// The expand keeps the list's id, title, index, modes and position and replaces only its
		// items, which the comparison with list(...) below checks.
		assertEquals("list-3", run(expand, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = Audio519660_PlaylistManager.getCurrentPlaylist();
		String[] titles = app.getResources().getStringArray(R.array.catalogue_titles);
		assertEquals(titles.length, expanded.items.size());
		assertEquals(titles[2], expanded.items.get(2).title);
		assertEquals(app.getResources().getStringArray(R.array.catalogue_files)[2], expanded.items.get(2).file);
		assertSamePlaylist(list("list-3", expanded.items.toArray(new AudioItem[0])), expanded);
		// SAVE_AFTER_EXPANDING makes a save under the same filename follow the expand.
		assertEquals("expanded", host.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void loadReportsMissingStaleEmptyAndUnreadableFiles() throws Exception {
		// A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, not an ERROR broadcast.
		assertEquals("NOT_FOUND", run(Audio519660_PlaylistManager.createLoadIntent(app, "none"), "PLAYLIST_NOT_LOADED")
				.getStringExtra(EXTRA + "STATUS"));

		Audio519660_PlaylistManager.setCurrentPlaylist(list("list-1"));
		run(action("SAVE", "old"), "PLAYLIST_SAVED");
		// The 20 ms sleep makes the saved file older than the 10 ms MAX_AGE_MILLISECS, so the load
		// reports STALE.
		Thread.sleep(20);
		Intent stale = action("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		assertEquals("STALE", run(stale, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// An empty filename ends in an ERROR broadcast, while an unreadable file below ends in
		// PLAYLIST_NOT_LOADED; both carry ERROR_LOADING.
		assertEquals("ERROR_LOADING", run(Audio519660_PlaylistManager.createLoadIntent(app, ""), "ERROR").getStringExtra(EXTRA + "STATUS"));

		// Writes text that is not a saved playlist into the app's private files.
		try (OutputStream out = app.openFileOutput("garbage", Context.MODE_PRIVATE)) {
			out.write("not a playlist at all".getBytes("UTF-8"));
		}
		assertEquals("ERROR_LOADING", run(Audio519660_PlaylistManager.createLoadIntent(app, "garbage"), "PLAYLIST_NOT_LOADED")
				.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveAndExpandNeedAListAndSaveAName() {
		// With no current playlist, save and expand both fail.
		assertEquals("ERROR_SAVING", run(action("SAVE", "x"), "ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_EXPANDING", run(action("EXPAND", "x"), "ERROR").getStringExtra(EXTRA + "STATUS"));
		Audio519660_PlaylistManager.setCurrentPlaylist(list("list-1"));
		// An empty filename fails a save as well, and the saving flag is left clear afterwards.
		assertEquals("ERROR_SAVING", run(action("SAVE", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
		assertFalse(Audio519660_PlaylistManager.isSaving(app));
	}

	@Test
	public void cancelEndsLoadAndExpand() {
		Audio519660_PlaylistManager.setCurrentPlaylist(list("list-1"));
		run(action("SAVE", "saved"), "PLAYLIST_SAVED");
		// The cancel still applies to the load and to the expand started after it, so each ends in
		// ERROR with a CANCELLED status.
		host.start(action("CANCEL", null));
		assertEquals("CANCELLED_LOADING", run(Audio519660_PlaylistManager.createLoadIntent(app, "saved"), "ERROR")
				.getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", run(action("EXPAND", "saved"), "ERROR").getStringExtra(EXTRA + "STATUS"));
		// The cancel is the expand's only reply: the next error heard is this save's.
		assertEquals("ERROR_SAVING", run(action("SAVE", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
	}
}
