/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts. Each step also commits a status name to SharedPreferences, so that
 * readStatus and the is* helpers can poll it from elsewhere. The current playlist lives in a
 * static field that LOAD and EXPAND replace and that SAVE and EXPAND read. CANCEL is handled in
 * onStartCommand on the main thread: it sets volatile flags and cancels the live loader or
 * expander. onHandleIntent checks those flags once its work is done and reports a cancellation in
 * place of a result.
 */
package com.lanmerix.lantern.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519660_PlaylistManager extends IntentService {
	
	/**
	 * It is static, so it outlives each service instance; it is replaced only after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This flag is set only by CANCEL and never reset in this class.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio519660_PlaylistManager() {
		super("Audio519660_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * MAX_AGE 0 turns off the age check in loadPlaylist, whereas a LOAD intent without the extra
	 * gets a one-day limit.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent("com.lanmerix.lantern.songs.Audio519660.PlaylistManager.action.LOAD", null, context,
				Audio519660_PlaylistManager.class);
		intent.putExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public static String getPrefix() {
		return "com.lanmerix.lantern.songs.Audio519660.PlaylistManager.";
	}
	
	static void setCurrentPlaylist( Playlist list ) {
		Audio519660_PlaylistManager.currentPlaylist = list;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio519660_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a name
	 * that matches no constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lanmerix.lantern.songs.Audio519660.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return playlistStatus;
	}
	
	/**
	 * EXPANDING counts as both loading and saving here, because an expand may be followed by a
	 * save.
	 */
	static boolean isLoading( ContextWrapper contextWrapper ) {
		PlaylistStatus playlistStatus = Audio519660_PlaylistManager.readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus playlistStatus = Audio519660_PlaylistManager.readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving( ContextWrapper contextWrapper ) {
		PlaylistStatus playlistStatus = Audio519660_PlaylistManager.readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this sees the new value.
	 * The field is set too, because broadcasts read it.
	 */
	private void setStatus( PlaylistStatus playlistStatus ) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences("com.lanmerix.lantern.songs.Audio519660.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers get the current status name to tell failures apart; the filename and id are added
	 * only when they are non-null.
	 */
	private void broadcastError( String fileName, String playlistId ) {
		Intent error = new Intent();
		error.setAction("com.lanmerix.lantern.songs.Audio519660.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
			error.putExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			error.putExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(error);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left as it is while the status is SAVING. Otherwise an active load or save
		// is marked CANCELLED, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.state == Playlist.PlaylistLoader.LoaderState.LOADING
					|| loader.state == Playlist.PlaylistLoader.LoaderState.SAVING) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
					|| expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lanmerix.lantern.songs.Audio519660.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.FILENAME");
				// A missing extra means one day (86,400,000 ms); createLoadIntent always passes 0
				// instead.
				long maxAgeMillisecs = intent.getLongExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// This is checked after the load, because CANCEL can mark the loader or set
					// the flag while loading runs; any of the three reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction("com.lanmerix.lantern.songs.Audio519660.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The list is stored before the broadcast so that receivers calling
							// getCurrentPlaylist see it.
							Audio519660_PlaylistManager.currentPlaylist = playlist;
							loaded.putExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.FILENAME", filename);
							loaded.putExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(loaded);
						} else {
							Intent error = new Intent();
							error.setAction("com.lanmerix.lantern.songs.Audio519660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader ended FAILED.
							error.putExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.STATUS", this.status.name());
							error.putExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(error);
						}
					}					
				}
			} else if ("com.lanmerix.lantern.songs.Audio519660.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldList = getCurrentPlaylist();
				if (oldList != null) {
					String oldListId = oldList.id;
					int filesResId = intent.getIntExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist newList = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldList.id);
						newList = null;
					} else {
						Resources res = getResources();
						if (res == null) {
							newList = null;
						} else {
							// The expander starts from the old list's id and title and carries
							// over its index, repeat mode, shuffle mode and position.
							expander = new Playlist.PlaylistExpander(oldList.id, oldList.title);
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.currentIndex = oldList.currentIndex;
							expander.repeatMode = oldList.repeatMode;
							expander.shuffleMode = oldList.shuffleMode;
							expander.position = oldList.position;
							newList = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above: the cancel came before the expand began.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldListId);
					} else {
						if (newList != null) {	
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the old list before currentPlaylist is replaced.
							AudioService.playlistExpanded(oldList);
							Intent expanded = new Intent();
							expanded.setAction("com.lanmerix.lantern.songs.Audio519660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							Audio519660_PlaylistManager.currentPlaylist = newList;
							expanded.putExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.PLAYLIST_ID", newList.id);
							broadcaster.sendBroadcast(expanded);
							// Saving comes after the broadcast, so PLAYLIST_EXPANDED always goes
							// out before PLAYLIST_SAVED or a save error.
							if (shouldSave) {
								savePlaylist(newList, filename);
							}
						} else {
							// A null result means that getResources or build returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldListId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.lanmerix.lantern.songs.Audio519660.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.FILENAME");
				// savePlaylist reports ERROR_SAVING when there is no current playlist or no
				// filename.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.lanmerix.lantern.songs.Audio519660.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread at once, even while onHandleIntent is busy
			// with an earlier intent. The CANCEL intent still reaches super and is queued, and
			// onHandleIntent then ignores it.
			if ("com.lanmerix.lantern.songs.Audio519660.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		Playlist newList = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before loading, so the time spent reading does not count toward
			// the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
				newList = null;
			} else {
				long age = now - loader.timestamp;
				// With a maxAge of 86,400,000 and a timestamp 90,000,000 ms old, the age is over
				// the limit and the result is STALE. A timestamp in the future gives a negative
				// age and is also STALE.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					newList = null;
					setStatus(PlaylistStatus.STALE);
				} else {
					newList = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(newList);							
				}
			}
		} catch (FileNotFoundException f) {
			newList = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			newList = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newList;
	}
	
	private void savePlaylist( Playlist list, String filename ) {
		if (list != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is kept in the field so that CANCEL and onDestroy can reach the save in
			// progress.
			loader = new Playlist.PlaylistLoader(list);
			try {
				loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
				DataOutputStream out = null;
				try {
					// MODE_PRIVATE replaces any existing file of that name in app-private storage.
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					loader.write(out);
					loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
				} catch (IOException e) {
					loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
					// The exception is rethrown after marking FAILED so that the outer catch
					// reports ERROR_SAVING. The finally block still flushes and closes the stream,
					// and close runs even if flush throws.
					throw e;
				} finally {
					if (out != null) {
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				// SAVED is reached only when the write, flush and close all succeed.
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction("com.lanmerix.lantern.songs.Audio519660.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.lanmerix.lantern.songs.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(saved);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
