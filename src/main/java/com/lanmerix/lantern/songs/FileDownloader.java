/*
 * Runs each download request on the IntentService worker thread, one at a time. It streams an HTTP
 * response into TO_PATH and reports each stage through broadcast. onDestroy sets cancelled; the
 * copy loop checks it between chunks, then deletes the partial file. Any failure also deletes the
 * partial file and reports ERROR with the exception message.
 */
package com.lanmerix.lantern.songs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one download at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR, or CANCELLED when stopped before the end. Each broadcast carries FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME; DOWNLOADED also AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {

	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	private void broadcast( Intent request, String event, Intent extras ) {
		Intent intent = new Intent("com.lanmerix.lantern.songs.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		// The request's three identifying strings are added after the event extras, so they
		// override same-named keys there and every event names its download.
		for (String name : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" }) {
			intent.putExtra("com.lanmerix.lantern.songs.extra." + name, request.getStringExtra("com.lanmerix.lantern.songs.extra." + name));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent( Intent request ) {
		File file = new File(request.getStringExtra("com.lanmerix.lantern.songs.extra.TO_PATH"));
		// DOWNLOADING is sent before the existence check, so it can be followed directly by ERROR.
		broadcast(request, "DOWNLOADING", new Intent());
		// OVERWRITE defaults to false; an existing file is left untouched and reported as ERROR.
		if (file.exists() && !request.getBooleanExtra("com.lanmerix.lantern.songs.extra.OVERWRITE", false)) {
			broadcast(request, "ERROR", new Intent().putExtra("com.lanmerix.lantern.songs.extra.ERROR_MESSAGE", file + " exists"));
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra("com.lanmerix.lantern.songs.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra("com.lanmerix.lantern.songs.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Integer division keeps the class: 404 / 100 = 4 fails, 206 / 100 = 2 passes.
			if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("com.lanmerix.lantern.songs.extra.UNACCEPTABLE_MIME_TYPES");
			// Compares the media type without parameters, lower-cased: "Text/HTML; charset=UTF-8"
			// becomes "text/html", so list entries must be lower case.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type);
			}
			// getContentLengthLong returns -1 when the length is unknown, so TOTAL_BYTES can be
			// -1.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			// Starting at 0 makes the first chunk always send a PROGRESS broadcast.
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				for (int n = in.read(buffer); n > 0 && !cancelled; n = in.read(buffer)) {
					out.write(buffer, 0, n);
					bytes += n;
					// Progress goes out at most twice a second.
					if (System.currentTimeMillis() - lastProgress >= 500) {
						lastProgress = System.currentTimeMillis();
						broadcast(request, "PROGRESS", new Intent().putExtra("com.lanmerix.lantern.songs.extra.PROGRESS_BYTES", bytes)
								.putExtra("com.lanmerix.lantern.songs.extra.TOTAL_BYTES", total));
					}
				}
			}
			if (cancelled) {
				// The partial file is removed, so a cancelled download never leaves a truncated
				// file at TO_PATH.
				file.delete();
				broadcast(request, "CANCELLED", new Intent());
			} else {
				broadcast(request, "DOWNLOADED", new Intent()
						.putExtra("com.lanmerix.lantern.songs.extra.AUTOPLAY", request.getBooleanExtra("com.lanmerix.lantern.songs.extra.AUTOPLAY", false))
						.putExtra("com.lanmerix.lantern.songs.extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra("com.lanmerix.lantern.songs.extra.AUTOPLAY_INTENT")));
			}
		} catch (IOException | RuntimeException e) {
			file.delete();
			// String.valueOf turns a null message into "null" instead of omitting the extra.
			broadcast(request, "ERROR", new Intent().putExtra("com.lanmerix.lantern.songs.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
