/*
 * Drives the launcher activity under Robolectric and checks the playlist it lists, the track info
 * dialog and the failure toast. Before each test the shared current playlist is cleared, and
 * launch waits until three rows are shown and the playlist has been saved, so every test starts
 * from the catalogue list. tap clicks a row and waits for the progress dialog to close, after
 * which the tests read the info fields the activity set.
 */
package com.lanmerix.lantern.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio519660Test {

	/**
	 * The playlist manager's broadcast actions share this prefix; the tests append the event name.
	 */
	private static final String BROADCAST = "com.lanmerix.lantern.songs.Audio519660.PlaylistManager.broadcast.";

	private final Host host = new Host();
	private ActivityController<Audio519660> controller;
	private ListView tracks;

	@Before
	public void launch() {
		// The current playlist is held statically and outlives an activity, so without this reset
		// a test would start from the list left by the previous one.
		Audio519660_PlaylistManager.setCurrentPlaylist(null);
		host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED");
		controller = Robolectric.buildActivity(Audio519660.class).setup();
		tracks = controller.get().findViewById(R.id.tracks);
		// launch fails unless the three rows and the save broadcast both arrive within the ten
		// seconds settle allows.
		assertTrue(host.settle(() -> tracks.getCount() == 3 && host.heard(BROADCAST + "PLAYLIST_SAVED")));
	}

	@After
	public void close() {
		controller.destroy();
		host.close();
	}

	@Test
	public void firstRunListsTheCatalogueAndTheNextStartLoadsIt() {
		// With no saved playlist yet, the catalogue is expanded into the list on this first start.
		assertTrue(host.heard(BROADCAST + "PLAYLIST_EXPANDED"));
		assertEquals("Placeholder Three", tracks.getItemAtPosition(2));
		assertTrue(host.services.containsKey(AudioCacheService.class));

		// Destroying the activity and rebuilding it with the static playlist cleared acts as a
		// restart, so the file saved on the first run should be loaded rather than expanded again.
		controller.destroy();
		// Dropping the first run's broadcasts leaves only this start's broadcasts for the checks
		// below.
		host.heard.clear();
		Audio519660_PlaylistManager.setCurrentPlaylist(null);
		controller = Robolectric.buildActivity(Audio519660.class).setup();
		ListView next = controller.get().findViewById(R.id.tracks);
		assertTrue(host.settle(() -> next.getCount() == 3));
		assertTrue(host.heard(BROADCAST + "PLAYLIST_LOADED"));
		assertFalse(host.heard(BROADCAST + "PLAYLIST_EXPANDED"));
		assertEquals("Placeholder One", next.getItemAtPosition(0));
	}

	/** Taps the track and waits for the lookup to end: dialog 3 is shown until then. */
	private Dialog tap( int position ) {
		tracks.performItemClick(null, position, position);
		// The click must show dialog 3, a ProgressDialog, at once, before any lookup work has run.
		assertTrue(shadowOf(controller.get()).getDialogById(3) instanceof ProgressDialog);
		assertTrue(host.settle(() -> shadowOf(controller.get()).getDialogById(3) == null));
		// Once the lookup has ended, the latest dialog is the info AlertDialog when the lookup
		// succeeded.
		return ShadowDialog.getLatestDialog();
	}

	private static DataSource source( int position ) {
		// Builds the same DataSource the shadow retriever keys its metadata on, from the file of
		// the playlist item at that position and with no headers.
		return DataSource.toDataSource(Audio519660_PlaylistManager.getCurrentPlaylist().items.get(position).file, new HashMap<String, String>());
	}

	@Test
	public void trackInfoShowsTheTags() {
		// Only the artist and the genre are registered for this source, so the other tags come
		// back as empty strings.
		ShadowMediaMetadataRetriever.addMetadata(source(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Lanterns");
		ShadowMediaMetadataRetriever.addMetadata(source(1), MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
		Dialog info = tap(1);
		assertTrue(info instanceof AlertDialog && info.isShowing());
		Audio519660 screen = controller.get();
		assertEquals("Placeholder Two", screen.infoTitle);
		assertEquals("The Lanterns", screen.infoArtist);
		assertEquals("Folk", screen.infoGenre);
		assertEquals("", screen.infoAlbum);
		assertEquals("Second placeholder track", screen.infoDescription);
		assertTrue(screen.hasTrackInfo);
		// The expected message fills track_info with the artist, an empty value, the genre,
		// another empty value and the description, in that order.
		assertEquals(screen.getString(R.string.track_info, "The Lanterns", "", "Folk", "", "Second placeholder track"),
				shadowOf((AlertDialog) info).getMessage().toString());
	}

	@Test
	public void trackWithoutTagsShowsTitleAndDescription() {
		Dialog info = tap(0);
		assertTrue(info instanceof AlertDialog && info.isShowing());
		assertEquals("Placeholder One", controller.get().infoTitle);
		assertEquals("", controller.get().infoArtist);
		assertEquals("First placeholder track", controller.get().infoDescription);
	}

	@Test
	public void failedLookupShowsTheToast() {
		// The registered exception makes the shadow retriever throw for this source, so the lookup
		// fails and the activity keeps its message.
		ShadowMediaMetadataRetriever.addException(source(2), new IllegalArgumentException("cannot open the track"));
		tap(2);
		assertEquals("cannot open the track", controller.get().trackErrorMessage);
		assertEquals(controller.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// infoTitle stays null after a failure, so the info fields are set only by a lookup that
		// succeeds.
		assertNull(controller.get().infoTitle);
	}
}
