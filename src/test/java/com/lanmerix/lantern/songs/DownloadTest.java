/*
 * Runs real downloads against an HTTP server in the same process, bound to the loopback address on
 * a free port, with AudioCacheService started through Host and pointed at a fresh downloads cache
 * file. serve answers every path with the same bytes, gives 404 for /missing paths and an HTML
 * type for .html paths, and for /slow paths streams chunked and holds the second write until
 * release is counted down. The tests check the statuses seen by the listener, the broadcasts, the
 * cached file's bytes and the saved cache map.
 */
package com.lanmerix.lantern.songs;

import static com.lanmerix.lantern.songs.AudioCacheServiceTest.BROADCAST;
import static com.lanmerix.lantern.songs.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads through AudioCacheService's DOWNLOAD, from an HTTP server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * The body of every response; the tests compare the cached file against these bytes.
	 */
	private static final byte[] AUDIO = "ID3 pretend audio bytes".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private final List<String> statuses = new ArrayList<>();
	/**
	 * Holds /slow responses open; stop counts it down so a waiting handler doesn't hold up
	 * teardown.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
		host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
				BROADCAST + "SAVED", "autoplay");
		service = host.start(AudioCacheServiceTest.action(app, "START"));
		service.setStatusListener((key, status) -> statuses.add(status.name()));
		AudioCacheService.putCacheMap("downloads", null);
		service.setCurrentFile("downloads", false);
		// No downloads file exists yet, so setCurrentFile ends in ERROR; awaiting it here removes
		// that broadcast so each test's own ERROR wait doesn't pick it up.
		host.await(BROADCAST + "ERROR");
	}

	@After
	public void stop() {
		release.countDown();
		host.close();
		server.stop(0);
	}

	private void serve( HttpExchange exchange ) throws IOException {
		String path = exchange.getRequestURI().getPath();
		exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
		// A response length of 0 makes the server send a chunked body with no fixed size, which
		// lets /slow write twice.
		exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 0 : AUDIO.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(AUDIO);
			if (path.startsWith("/slow")) {
				out.flush();
				// Waits at most 10 seconds, time the test uses to cancel the download.
				release.await(10, TimeUnit.SECONDS);
				out.write(AUDIO);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private String url( String path ) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent download( String uri ) {
		return AudioCacheServiceTest.action(app, "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
	}

	@Test
	public void downloadCachesTheServedFileAndSavesTheCache() throws Exception {
		String uri = url("/songs/song.mp3");
		// With AUTOPLAY set, the test expects this pending intent to be sent once the download
		// completes.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		host.start(download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		// The service goes into the foreground while it downloads and leaves it when done, as the
		// later isForegroundStopped checks show.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertNotNull(host.await(BROADCAST + "DOWNLOADING"));
		String path = host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

		// The listener sees every status in order, from queued to finished.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertEquals(path, service.getCachePath(uri));
		assertTrue(path.endsWith("/song.mp3"));
		assertTrue(service.isCached(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "autoplay".equals(intent.getAction())));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("downloads", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Reading the file back from disk shows that the cache was saved, not just updated in
		// memory.
		assertTrue(AudioCacheMap.load(app, "downloads").isCached(uri));

		// A second DOWNLOAD of a cached URI answers ALREADY_IN_CACHE with the same path and starts
		// no FileDownloader.
		host.start(download(uri));
		assertEquals(path, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void noSecondDownloadNoNetworkNoUri() {
		String uri = url("/songs/twice.mp3");
		// Enqueuing the same URI twice returns true both times but starts only one FileDownloader.
		assertTrue(service.enqueueDownload(uri));
		assertTrue(service.enqueueDownload(uri));
		assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).peekNextStartedService());

		// An empty URI is refused.
		assertFalse(service.enqueueDownload(""));
		// With no active network the enqueue is refused and no item is recorded.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.enqueueDownload(url("/songs/offline.mp3")));
		assertFalse(service.hasItem(url("/songs/offline.mp3")));
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void serverErrorsAndPagesEndInError() {
		// A 404 and an HTML content type both end the same way: status ERROR, not cached, and no
		// file left at the cache path.
		for (String uri : new String[] { url("/missing/song.mp3"), url("/page.html") }) {
			host.start(download(uri));
			assertNotNull(host.await(BROADCAST + "ERROR"));
			assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(uri).status);
			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getCachePath(uri)).exists());
		}
	}

	@Test
	public void stoppedDownloadIsCancelled() {
		String uri = url("/slow/song.mp3");
		host.start(download(uri));
		host.await(BROADCAST + "DOWNLOADING");
		// Destroying the downloader in the middle of the transfer, then releasing the server,
		// should end in CANCELLED with the partial file removed.
		host.services.get(FileDownloader.class).destroy();
		release.countDown();
		assertTrue(host.settle(() -> service.getItem(uri).status == CacheItem.ItemStatus.CANCELLED));
		assertFalse(new File(service.getCachePath(uri)).exists());
	}

	@Test
	public void downloadEndingUnderAnotherCacheFileIsRecordedInItsOwn() throws Exception {
		String uri = url("/songs/later.mp3");
		// The current file changes while the download runs, so the result is written through
		// AudioCacheUpdater into the downloads file it started under, and the new current map
		// never gets the item.
		host.start(download(uri));
		AudioCacheService.putCacheMap("other", null);
		service.setCurrentFile("other", false);
		String path = host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertTrue(host.services.containsKey(AudioCacheUpdater.class));
		assertFalse(service.hasItem(uri));
		assertEquals(path, AudioCacheMap.load(app, "downloads").getPath(uri));
		assertTrue(AudioCacheMap.load(app, "downloads").isCached(uri));
	}
}
