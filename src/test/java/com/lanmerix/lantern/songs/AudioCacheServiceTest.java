/*
 * Exercises AudioCacheService through intents started by Host and the local broadcasts it answers
 * with: saving and reloading the cache map, merging another cache file, queued saves and loads,
 * and deleting cached files. bind starts the service with START, binds to it to get the running
 * instance and records each status change as key and status. bindTo also points the service at a
 * named cache file after clearing its static entry; no such file exists yet, so it first waits for
 * that ERROR broadcast.
 */
package com.lanmerix.lantern.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * These are prefixes that the tests complete with the event name, and DownloadTest reuses
	 * them.
	 */
	static final String ACTION = "com.lanmerix.lantern.songs.AudioCache.action.";
	static final String BROADCAST = "com.lanmerix.lantern.songs.AudioCache.broadcast.";
	static final String EXTRA = "com.lanmerix.lantern.songs.extra.";
	private static final String KEY = "https://songs.invalid/a.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private final List<String> statuses = new ArrayList<>();

	@Before
	public void listen() {
		host.listen(BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE");
	}

	@After
	public void close() {
		host.close();
	}

	/**
	 * An explicit intent with no data URI, so Host can start the service class named in its
	 * component.
	 */
	static Intent action( Application app, String name ) {
		return new Intent(ACTION + name, null, app, AudioCacheService.class);
	}

	/** Starts the service as the app does and binds to it, with a status listener. */
	@SuppressWarnings("unchecked")
	private AudioCacheService bind() {
		AudioCacheService service = host.start(action(app, "START"));
		// The binder's getService hands back the same instance the start created; the cast is
		// unchecked.
		AudioCacheService client = ((ServiceBinder<AudioCacheService>) service.onBind(action(app, "START"))).getService();
		client.setStatusListener((key, status) -> statuses.add(key + " " + status));
		return client;
	}

	/** Makes the file current; with none saved yet, the load ends in an error. */
	private AudioCacheService bindTo( String filename ) {
		AudioCacheService service = bind();
		// Clearing the static map stored under this name makes setCurrentFile read the file rather
		// than reuse a map left by an earlier test.
		AudioCacheService.putCacheMap(filename, null);
		service.setCurrentFile(filename, false);
		// The missing file is reported with an empty FILE extra; awaiting it also removes it, so
		// later ERROR waits don't see it.
		assertEquals("", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
		return service;
	}

	@Test
	public void itemsSavedLoadBackIntoANewService() {
		AudioCacheService service = bindTo("cache-a");
		// SET_ITEM with a STATUS records the item and calls the status listener once, as the next
		// two checks show.
		host.start(action(app, "SET_ITEM").putExtra(EXTRA + "FROM_URI", KEY).putExtra(EXTRA + "STATUS", "DOWNLOADED"));
		service.setFlagged(KEY, true);
		service.cacheMap.setPath(KEY, "/music/a.mp3");
		assertEquals(List.of(KEY + " DOWNLOADED"), statuses);
		assertEquals("DOWNLOADED", host.await(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		// SAVE_CACHE writes the current map to its file and answers SAVED with the file's name.
		host.start(action(app, "SAVE_CACHE"));
		assertEquals("cache-a", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Closing destroys this service, so the reload below runs in a fresh instance built by a
		// new Host.
		host.close();

		// Dropping the static map under this name forces the reload to read the saved file instead
		// of returning the map already in memory.
		AudioCacheService.putCacheMap("cache-a", null);
		Host next = new Host();
		next.listen(BROADCAST + "LOADED");
		AudioCacheService reloaded = next.start(action(app, "START"));
		reloaded.setCurrentFile("cache-a", true);
		assertNotNull(next.await(BROADCAST + "LOADED"));
		assertTrue(reloaded.isCached(KEY));
		assertEquals("/music/a.mp3", reloaded.getCachePath(KEY));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, reloaded.getItem(KEY).status);
		next.close();
	}

	@Test
	public void mergeLoadFoldsTheFileIntoTheCurrentMapAndDeletesIt() throws Exception {
		// A separate map is saved as old-cache first, so there is a file on disk for the loader to
		// merge.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setDownloaded("old-key", true);
		old.setPath("old-key", "/music/old.mp3");
		old.save(app, "old-cache");
		AudioCacheService service = bindTo("current");
		service.setStatus(KEY, CacheItem.ItemStatus.QUEUED);

		// With MERGE_AND_DELETE, AudioCacheLoader adds the named file's entries to the service's
		// current map instead of replacing it.
		host.start(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old-cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		assertEquals("old-cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("old-key"));
		assertTrue(service.hasItem(KEY));
		// The current map stays the same object under its own name, while old-cache loses its
		// static entry, counts as not found and has its file removed; the removal may finish after
		// LOADED, hence the settle.
		assertSame(service.cacheMap, AudioCacheService.getCacheMap("current"));
		assertNull(AudioCacheService.getCacheMap("old-cache"));
		assertTrue(AudioCacheService.isNotFound(app, "old-cache"));
		assertTrue(host.settle(() -> !app.getFileStreamPath("old-cache").exists()));
	}

	@Test
	public void saveOnlyIfChangedAndLoadQueuedBehindASave() throws Exception {
		AudioCacheService service = bindTo("cache-q");
		// Nothing has changed since the load, so ONLY_IF_CHANGED starts no saver.
		host.start(action(app, "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertNull(shadowOf(app).peekNextStartedService());

		// Setting a status marks the map as changed, so the next ONLY_IF_CHANGED save does start a
		// saver.
		service.setStatus(KEY, CacheItem.ItemStatus.QUEUED);
		host.start(action(app, "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		// A load asked for while that save is pending is held back: the saver is the only service
		// queued.
		host.start(action(app, "LOAD_CACHE"));
		Intent saver = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
		assertNull(shadowOf(app).peekNextStartedService());

		// Only after the saver has run and SAVED has been heard does the held load go ahead and
		// broadcast LOADED for the same file.
		host.start(saver);
		assertNotNull(host.await(BROADCAST + "SAVED"));
		assertFalse(host.heard(BROADCAST + "LOADED"));
		assertEquals("cache-q", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));

		// A load of another file, once ended, leaves that file free to load again.
		new AudioCacheMap(null).save(app, "other");
		// A load of a file other than the current one is answered by the loader's own broadcast,
		// not the service's LOADED.
		host.listen("com.lanmerix.lantern.songs.AudioCacheLoader.broadcast.LOADED");
		host.start(action(app, "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
		assertNotNull(host.await("com.lanmerix.lantern.songs.AudioCacheLoader.broadcast.LOADED"));
		host.start(action(app, "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
		assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void deleteRemovesTheCachedFileAndANewPathTheOldOne() throws Exception {
		AudioCacheService service = bind();
		// A real temporary file, so the test can check that DELETE removes it from disk.
		File file = File.createTempFile("cached", ".mp3");
		service.setFlagged(KEY, true);
		service.cacheMap.setPath(KEY, file.getPath());
		service.setStatus(KEY, CacheItem.ItemStatus.DOWNLOADED);
		host.start(action(app, "DELETE").putExtra(EXTRA + "FROM_URI", KEY));
		// DELETED carries the removed file's path in TO_PATH.
		assertEquals(file.getPath(), host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached(KEY));
		// After the delete the item is kept but goes back to READY and no longer counts as cached.
		assertEquals(CacheItem.ItemStatus.READY, service.getItem(KEY).status);

		// A key with no cached file returns false.
		assertFalse(service.deleteCachedFile("https://songs.invalid/not-cached.mp3"));

		File old = File.createTempFile("old", ".mp3");
		// Replacing a path that is already set with a different one deletes the file at the old
		// path and broadcasts DELETED for it.
		service.cacheMap.setPath(KEY, old.getPath());
		service.cacheMap.setPath(KEY, old.getPath() + ".new");
		assertEquals(old.getPath(), host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(old.exists());
	}

	@Test
	public void deleteEndingAfterTheServiceStopsStillClearsTheEntry() throws Exception {
		AudioCacheService service = bind();
		AudioCacheMap map = service.cacheMap;
		File file = File.createTempFile("cached", ".mp3");
		service.setFlagged(KEY, true);
		map.setPath(KEY, file.getPath());
		List<Runnable> deletes = new ArrayList<>();
		// Collecting the AsyncTask runnables holds the delete back until Host.close has destroyed
		// the service.
		ShadowPausedAsyncTask.overrideExecutor(deletes::add);
		host.start(action(app, "DELETE").putExtra(EXTRA + "FROM_URI", KEY));
		host.close();
		deletes.forEach(Runnable::run);
		// The map object taken before close must still lose the entry, so the delete's result
		// lands even with the service gone.
		assertTrue(host.settle(() -> !file.exists() && !map.isCached(KEY)));
	}
}
