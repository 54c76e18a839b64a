/*
 * Keeps one live in-memory map of cached audio items, tied to the cache file named by
 * currentFilename, and drives separate loader, saver, downloader and updater services by intent.
 * It learns their results through four local broadcast receivers registered in onCreate. Maps
 * reach the loader and saver through the static cacheMaps registry, keyed by file name, because
 * only the name travels in the intents. Saves and loads of the same file are serialized: a load
 * asked for while that file is being saved is queued until the saver reports back. Each download
 * this service starts raises activeCount and keeps the service in the foreground. When the last
 * one finishes, the service saves if lastChangeTime is newer than lastSaveTime and leaves the
 * foreground.
 */
package com.lanmerix.lantern.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Shared by every instance of the service and created lazily by putCacheMap, so it is null
     * until the first put. getCacheMap and the loader receiver check for that before using it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    /**
     * Downloads are tagged with this name, so later downloader broadcasts can tell whether a
     * result belongs to the live map. It stays empty until setCurrentFile runs.
     */
    String currentFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set by loadFile when the requested file is being saved. The saver receiver starts that load
     * once the save ends. An empty string means no load is waiting.
     */
    private String queuedFilename = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised once for each download queued by download() and lowered on each completion,
     * cancellation or error counted against it. It is clamped back to zero whenever it would go
     * below, and reaching zero ends the foreground state.
     */
    private int activeCount;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Stamped on every item status change and on a merge-and-delete load. hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Holds the start time of the last save the saver confirmed, not the time that save finished.
     */
    private long lastSaveTime;
    /**
     * Names the file whose save is in flight, or is empty when none is. It blocks a second save of
     * that file and makes loads of it wait.
     */
    private String savingFilename;
    private long saveStartTime;
    /**
     * Names the file whose load is in flight, or is empty when none is. A repeated load request
     * for it is dropped.
     */
    private String loadingFilename;
    private AudioCacheApi.StatusListener statusCallback;
    /**
     * Holds the keys of downloads treated as in progress. It is set back to null instead of being
     * left empty, so isPending must tolerate null.
     */
    private Set<String> pendingDownloads;
    /**
     * Turns the outcome of a map-driven delete into either a DELETED broadcast or an ERROR
     * broadcast with a localized message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener mapDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean result) {
            if (result) AudioCacheService.this.broadcastDeleted(key, path);
            else AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * This is the starting map only; onCreate replaces it if it is null or the shared EMPTY
     * instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Every item status change stamps lastChangeTime first, so the next saveIfChanged writes the
     * map. The change is then broadcast and passed to the optional callback.
     */
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.ItemStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (AudioCacheService.this.statusCallback != null) AudioCacheService.this.statusCallback.onStatusChanged(key, status);
        }
    };

    @Override
    public void setStatusListener(AudioCacheApi.StatusListener listener) {
        statusCallback = listener;
    }

    /**
     * A null or empty name is ignored. A null map removes the entry, so putCacheMap(name, null)
     * unregisters that name.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || !(filename.length() > 0)) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (map != null) cacheMaps.put(filename, map);
        else cacheMaps.remove(filename);
    }

    /**
     * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences under
     * "notfound_" plus the name. It is false for an empty name. The filename must not be null,
     * because length() is called on it.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * Loader results are matched against loadingFilename or currentFilename. Results for any other
     * file are dropped, except merge-and-delete loads, which carry their own extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanmerix.lantern.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In a merge-and-delete load, the loaded file's map becomes the live map after
                    // absorbing the live entries. It is registered under currentFilename, and the
                    // loaded file is then deleted, flagged not found and dropped from the
                    // registry.
                    if (intent.getBooleanExtra("com.lanmerix.lantern.songs.extra.MERGE_AND_DELETE", false)) {
                        // Merge the current map into the loaded one, then delete the loaded file
                        boolean loaded = false;
                        // When the loaded file is the current file, nothing is merged, nothing is
                        // deleted and no LOADED broadcast goes out.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = itemStatusListener;
                                // The merge runs only between two distinct maps, so a map is never
                                // merged into itself.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // The map is registered under currentFilename, not the loaded
                                // name, so it takes the place of the old live map in the registry.
                                // The loaded name's entry is removed a few steps later.
                                AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                File mapFile = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = mapFile.getAbsolutePath();
                                if (mapFile.exists()) {
                                    // The outcome of this delete is ignored; success and failure
                                    // are treated alike.
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    });
                                    fileDeleteTask.execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null) AudioCacheService.cacheMaps.remove(filename);
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis();

                            // Loaded and instantiated a map, broadcast it
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // setCurrentFile with merge takes the loaded map from the registry and
                        // folds the in-memory entries into it. If the registry has no map for this
                        // name, setCurrentFile makes an empty one. Its loadFile call then returns
                        // at once, because loadingFilename still names this file, and
                        // loadingFilename is cleared just below.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();

                        // Loaded and instantiated a map, broadcast it
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        // Another file's load has ended, so it no longer blocks a new load of it.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.lanmerix.lantern.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FILENAME");
                // Only a cancellation of the load in flight is reported. Stale or unrelated
                // cancellations are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.lanmerix.lantern.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FILENAME");
                // A missing file in a merge-and-delete load is only flagged; markNotFound itself
                // ignores a null name. For a normal load, the generic error goes out only if it
                // matches the load in flight.
                if (intent.getBooleanExtra("com.lanmerix.lantern.songs.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastGenericError();
                    loadingFilename = "";
                }
            }
            else if ("com.lanmerix.lantern.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored. Others produce the generic error
                // only when they match the load in flight.
                if (!intent.getBooleanExtra("com.lanmerix.lantern.songs.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Writes the live map under currentFilename only if a change came after the last confirmed
     * save start. startSaver may still drop the request while that same file is being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * The map is put in the registry before the saver starts, because the intent carries only the
     * file name. The start time is kept so the SAVED handler can stamp lastSaveTime.
     * ContextCompat.startForegroundService uses startForegroundService on API 26 and up and
     * startService below that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || !(filename.length() > 0) || map == null) return;
        // A second save of a file that is already being saved is dropped, not queued.
        if (filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCacheMap(filename, map);
        intent.putExtra("com.lanmerix.lantern.songs.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before any putCacheMap has
     * created the registry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * The flag is written with apply(), so it reaches storage asynchronously. Null or empty names
     * are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || !(filename.length() > 0)) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * The comparison is strict, so equal times count as saved. For example, lastChangeTime 1000
     * and lastSaveTime 1000 give false, while 1001 and 1000 give true.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The "audio_cache" id must match the id
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY instance is replaced by a fresh map, so this service's status listener
        // is never attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(mapDeleteListener);
        cacheMap.statusListener = itemStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanmerix.lantern.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanmerix.lantern.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanmerix.lantern.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanmerix.lantern.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanmerix.lantern.songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanmerix.lantern.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanmerix.lantern.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanmerix.lantern.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanmerix.lantern.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanmerix.lantern.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanmerix.lantern.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanmerix.lantern.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanmerix.lantern.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanmerix.lantern.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanmerix.lantern.songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Built once and reused, so download() and progress updates change the same builder. Its
     * channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.lanmerix.lantern.songs.AudioCache.action.START")) {
            if (action.equals("com.lanmerix.lantern.songs.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FILENAME");
                // With no FILENAME extra, SAVE_CACHE falls back to the current file. If that is
                // empty too, startSaver returns without doing anything.
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                // When ONLY_IF_CHANGED is set, the save happens only if hasUnsavedChanges is true.
                if (intent.getBooleanExtra("com.lanmerix.lantern.songs.extra.ONLY_IF_CHANGED", false)) {
                    if (hasUnsavedChanges()) {
                        saveCache(filename);
                    }
                } else {
                    saveCache(filename);
                }
            } else if (action.equals("com.lanmerix.lantern.songs.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                // A null or empty name reaching loadFile makes it return at once.
                loadFile(filename);
            } else if (action.equals("com.lanmerix.lantern.songs.AudioCache.action.SET_ITEM")) {
                // The STATUS extra must be the exact name of an ItemStatus constant. Enum.valueOf
                // throws IllegalArgumentException for any other string and NullPointerException
                // when the extra is absent.
                setStatus(intent.getStringExtra("com.lanmerix.lantern.songs.extra.FROM_URI"),
                        CacheItem.ItemStatus.valueOf(intent.getStringExtra("com.lanmerix.lantern.songs.extra.STATUS")));
            } else if (action.equals("com.lanmerix.lantern.songs.AudioCache.action.DOWNLOAD")) {
                // The autoplay PendingIntent passes through unchanged to the downloader, and only
                // for the autoplay path.
                download(intent.getStringExtra("com.lanmerix.lantern.songs.extra.FROM_URI"),
                        intent.getBooleanExtra("com.lanmerix.lantern.songs.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.lanmerix.lantern.songs.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.lanmerix.lantern.songs.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.lanmerix.lantern.songs.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.lanmerix.lantern.songs.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra; the missing message separates it
     * from broadcastErrorMessage.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.lantern.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.lantern.songs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves the live map, whatever name is given. Naming another file writes the live
     * entries to that file and registers the map under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The first check drops a repeat request for the load in flight. A file being saved is queued
     * instead of loaded. The loader is started with plain startService, unlike the saver.
     */
    final void loadFile(String filename) {
        if (filename == null || !(filename.length() > 0)) return;
        if (filename.equals(loadingFilename)) return;
        // A load of the file being saved waits until the save ends.
        if (filename.equals(savingFilename)) {
            queuedFilename = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lanmerix.lantern.songs.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * setProgress and the accessors below delegate to the live map. They do nothing, or return
     * defaults, while cacheMap is null before onCreate or after onDestroy.
     */
    public final void setProgress(String id, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(id, progress);
        }
    }

    public final void setStatus(String id, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(id, status);
        }
    }

    /**
     * The flag is stored through the map's setDownloaded.
     */
    public final void setFlagged(String id, boolean flagged) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(id, flagged);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no live map.
     */
    public final CacheItem getItem(String id) {
        if (cacheMap != null) {
            return cacheMap.getItem(id);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String id) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(id);
        }
        return result;
    }

    public final boolean isCached(String id) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(id);
        }
        return result;
    }

    /**
     * Returns an empty string when there is no live map.
     */
    public final String getCachePath(String id) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(id);
        }
        return path;
    }

    /**
     * Handles results from the updater, which records downloads that were tagged for another cache
     * file. Only keys in pendingDownloads count against activeCount. A saved key that is not
     * pending is only broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanmerix.lantern.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lanmerix.lantern.songs.extra.KEY");
                if (key == null || !(key.length() > 0)) return;
                String path = intent.getStringExtra("com.lanmerix.lantern.songs.extra.PATH");
                // The autoplay intent fires before any bookkeeping. A PendingIntent already
                // cancelled by its owner is skipped.
                if (intent.getBooleanExtra("com.lanmerix.lantern.songs.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.lanmerix.lantern.songs.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // The pending state is checked before the key is removed. Removing it first would
                // make every result look untracked and leave activeCount raised.
                if (AudioCacheService.this.isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        // With no downloads left, the map is saved if it changed, and
                        // stopForeground(true) also removes the download notification.
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                else {
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            }
            else if ("com.lanmerix.lantern.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Unlike SAVED, a cancellation sends no broadcast; it only releases the pending
                // key and the counter.
                String key = intent.getStringExtra("com.lanmerix.lantern.songs.extra.KEY");
                if (key == null || !(key.length() > 0)) return;
                if (AudioCacheService.this.isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.lanmerix.lantern.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors are handled like cancellations: the key is released and the counter
                // lowered, with no broadcast of their own.
                String key = intent.getStringExtra("com.lanmerix.lantern.songs.extra.KEY");
                if (key == null || !(key.length() > 0)) return;
                if (AudioCacheService.this.isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Results are matched to savingFilename. Each of the three outcomes releases the save lock and
     * then starts any load that waited on it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanmerix.lantern.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped with the save's start, so changes made while the save ran stay
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFilename = "";
                    // savingFilename is cleared first, otherwise loadFile would queue the same
                    // file again. The queued name is also cleared here, which covers the case
                    // where loadFile returns early because that file is already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.lanmerix.lantern.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.lanmerix.lantern.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastGenericError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * When the registry holds a map for the name, it is adopted with this service's listeners, and
     * the live entries are merged into it only if shouldMerge is set. Otherwise a fresh empty map
     * is registered and its file is loaded. Either way, currentFilename switches to the new name.
     */
    final void setCurrentFile(String filename, boolean shouldMerge) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = itemStatusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadFile(filename);
        }else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = itemStatusListener;
            if (shouldMerge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the key is already pending, when it is cached with its file on disk, or
     * when the download is queued. Returns false for an empty key, when there is no live map, or
     * when ConnectivityChecker.isConnected() returns false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            // It's already being downloaded
            return true;
        }
        else {

            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // Setting overwrite skips this cache check. An entry marked cached whose file is
                // gone from disk falls through to a new download.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    File outFile = new File(toPath);
                    if (outFile.exists()) {
                        // The status is set back to READY, and listeners receive the existing path
                        // through ALREADY_IN_CACHE.
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                        final Intent intent = new Intent();
                        intent.setAction("com.lanmerix.lantern.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.lanmerix.lantern.songs.extra.FROM_URI", fromUri);
                        intent.putExtra("com.lanmerix.lantern.songs.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                if (ConnectivityChecker.isConnected()) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Counted and shown in the foreground once the download is queued. Each
                    // completion, cancellation or error for a pending key takes one off.
                    activeCount++;
                    // Uses the same notification id as the PROGRESS handler, so progress updates
                    // replace this foreground notification.
                    AudioCacheService.this.startForeground(R.id.audio_download_notification, notification);
                    final String toPath;
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
                    String outDir = cacheMap.getDirectory();
                    File outDirFile = new File(outDir);
                    // The result of mkdirs is ignored; a directory that already exists is the
                    // usual case.
                    outDirFile.mkdirs();
                    toPath = cacheMap.createPath(fromUri);
                    // The new path is stored in the map before the downloader starts, so
                    // getCachePath returns it while the download runs.
                    cacheMap.setPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.lanmerix.lantern.songs.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lanmerix.lantern.songs.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.lanmerix.lantern.songs.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.lanmerix.lantern.songs.extra.AUTOPLAY", autoplay);
                    // This tag lets FileDownloaderReceiver tell results for the live map apart
                    // from those it must pass to the updater for another cache file.
                    intent.putExtra("com.lanmerix.lantern.songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.lanmerix.lantern.songs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.lanmerix.lantern.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The overwrite parameter only affects the cache check above; the downloader
                    // always receives false.
                    intent.putExtra("com.lanmerix.lantern.songs.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    // Responses typed text/html are listed as unacceptable for the downloader.
                    intent.putStringArrayListExtra("com.lanmerix.lantern.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    AudioCacheService.this.startService(intent);
                    addPendingDownload(fromUri);
                    return true;

                }
            }
            return false;
        }
    }

    /**
     * The set is created on first use and set back to null in the receivers once it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Queues a download with no overwrite and no autoplay, and has the same return rules as
     * download.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false without connectivity or for an uncached key. It returns true for a cached key
     * even when the path is empty or the file is gone. The actual delete is asynchronous.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || !(fromUri.length() > 0)) return false;
        if (ConnectivityChecker.isConnected() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Kept, since onDestroy may release cacheMap before the delete ends.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean result) {
                            if (result) {
                                map.setDownloaded(fromUri, false);
                                map.setStatus(fromUri, CacheItem.ItemStatus.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    fileDeleteTask.execute(path);
                } else {
                    // When the file is already gone, the flags are reset without any DELETED
                    // broadcast.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each broadcast helper builds an implicit local intent with CATEGORY_DEFAULT, so it matches
     * the filters listeners register for these actions.
     */
    final void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.lanmerix.lantern.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.lantern.songs.extra.FROM_URI", key);
        intent.putExtra("com.lanmerix.lantern.songs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.lanmerix.lantern.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.lantern.songs.extra.FROM_URI", key);
        intent.putExtra("com.lanmerix.lantern.songs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastGenericError, but carries the key in FILE and the text
     * in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.lanmerix.lantern.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.lantern.songs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lanmerix.lantern.songs.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.lantern.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.lantern.songs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.lantern.songs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.lantern.songs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanmerix.lantern.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.lantern.songs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status by name, which is the same form SET_ITEM reads back with
     * ItemStatus.valueOf.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.ItemStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.lanmerix.lantern.songs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.lantern.songs.extra.STATUS", status.name());
        intent.putExtra("com.lanmerix.lantern.songs.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * isCurrent is derived from the AUDIO_CACHE_FILENAME tag. A result for another cache file
     * changes the live map only if that map already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.lanmerix.lantern.songs.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.lanmerix.lantern.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FROM_URI");
                if (fromUri == null || !(fromUri.length() > 0)) return;
                if (!isCurrent && !cacheMap.hasItem(fromUri)) return;
                final String toPath = intent.getStringExtra("com.lanmerix.lantern.songs.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                // The key is marked pending here without raising activeCount. Results for it will
                // still lower the counter, which is clamped at zero.
                addPendingDownload(fromUri);
                AudioCacheService.this.broadcastDownloading(fromUri, toPath);
            }
            if ("com.lanmerix.lantern.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FROM_URI");
                if (fromUri == null || !(fromUri.length() > 0)) return;
                if (isCurrent || cacheMap.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.lanmerix.lantern.songs.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("com.lanmerix.lantern.songs.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lanmerix.lantern.songs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // This is decided before the key leaves pendingDownloads, since the removal
                    // would make isPending false.
                    boolean autoDismissNotification = (isCurrent || isPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    if (autoDismissNotification) {
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }

                }
                // The check is independent of the branch above. A result tagged for another file
                // is passed to the updater with its original extras plus KEY and PATH, even when
                // the live map also recorded it.
                if (!isCurrent) {
                    // The download belongs to another cache file; let the updater record it there
                    final String toPath = intent.getStringExtra("com.lanmerix.lantern.songs.extra.TO_PATH");
                    if (audioCacheFilename != null && audioCacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath!= null && toPath.length() > 0) {
                        Intent updateIntent = new Intent("com.lanmerix.lantern.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.lanmerix.lantern.songs.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updateIntent.putExtra("com.lanmerix.lantern.songs.extra.KEY", fromUri);
                        updateIntent.putExtra("com.lanmerix.lantern.songs.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);

                    }
                }
            }
            else if ("com.lanmerix.lantern.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FROM_URI");
                if (fromUri == null || !(fromUri.length() > 0)) return;
                if (!isCurrent && !cacheMap.hasItem(fromUri)) return;
                long progress = intent.getLongExtra("com.lanmerix.lantern.songs.extra.PROGRESS_BYTES", 0);
                long max = intent.getLongExtra("com.lanmerix.lantern.songs.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.lanmerix.lantern.songs.extra.TO_PATH");
                // Takes the text after the last '/', or after the last backslash when there is no
                // '/'. For example, "/cache/song.mp3" gives "song.mp3", and a path with neither
                // separator is kept whole.
                String filename = "";
                if (toPath != null) {
                    filename = toPath;
                    int i = toPath.lastIndexOf('/');
                    if (i < 0) i = toPath.lastIndexOf('\\');
                    if (i >= 0) {
                        filename = toPath.substring(i + 1);
                    }
                }
                // The byte counts are cast to int for the progress bar. Both default to 0 when the
                // extras are missing.
                Notification notification = getNotificationBuilder()
                    .setContentText(filename)
                    .setProgress((int) max, (int) progress, false)
                    .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.lanmerix.lantern.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FROM_URI");
                if (fromUri == null || !(fromUri.length() > 0)) return;
                if (!isCurrent && !cacheMap.hasItem(fromUri)) return;
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                // The status is always recorded, but the counter is lowered only for current or
                // pending downloads, matching how DOWNLOADED is counted.
                if (isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.lanmerix.lantern.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanmerix.lantern.songs.extra.FROM_URI");
                if (fromUri == null || !(fromUri.length() > 0)) return;
                if (!isCurrent && !cacheMap.hasItem(fromUri)) return;
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                String message = intent.getStringExtra("com.lanmerix.lantern.songs.extra.ERROR_MESSAGE");
                // A downloader message goes out in the ERROR_MESSAGE extra, with the key in FILE.
                // Without one, the generic error is sent.
                if (message != null && message.length() > 0) {
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction("com.lanmerix.lantern.songs.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.lanmerix.lantern.songs.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.lanmerix.lantern.songs.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    AudioCacheService.this.broadcastGenericError();
                }
                if (isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Sent once the downloader reports it has begun. It carries the key and the target path, like
     * the DOWNLOADED broadcast.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.lanmerix.lantern.songs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanmerix.lantern.songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanmerix.lantern.songs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
}
