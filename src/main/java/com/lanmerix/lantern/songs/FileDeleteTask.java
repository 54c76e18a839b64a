/*
 * Deletes the file at the first path given on a background thread, then passes the result of
 * File.delete to the callback on the main thread; the result is false when the file was missing or
 * could not be removed.
 */
package com.lanmerix.lantern.songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface FileDeleteCallback {
		void onComplete( boolean success );
	}

	private final FileDeleteCallback callback;

	FileDeleteTask( FileDeleteCallback callback ) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground( String... paths ) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute( Boolean success ) {
		callback.onComplete(success);
	}
}
