/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates the worker
 * services that download, save, load and update its entries, reporting each outcome as a local
 * broadcast. Public methods and start-command actions change item state or send intents to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Four inner receivers
 * take those services' result broadcasts and advance this service's state. savingFilename,
 * loadingFilename and pendingDownloads stop the same save, load or download from being started
 * twice. activeDownloads counts foreground holds, so the notification is dropped and changes are
 * saved once the count reaches zero. Status changes stamp lastChangeTime, which hasUnsavedChanges
 * compares with lastSaveTime to decide whether a save is needed.
 */
package com.mivira.musik80s90s;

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

public class AudioCacheService extends Service implements ItemStatusListener {

    // region Constants
    private static final int DEFAULT_CACHE_SIZE = 1024;
    // endregion

    // region Private variables
    LocalBroadcastManager localBroadcastManager;

    /**
     * Turns file deletions reported by a cache map into a DELETED broadcast or an error broadcast.
     * It is passed to every new map and reattached to any existing map that becomes current, so
     * deletions in whichever map is active reach this service.
     */
    private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean success) {
            // On failure the URI goes into the FILE extra, and the path appears only inside the
            // formatted message text.
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Starts as a fresh map and is later replaced by the map of whichever file becomes current.
     * onDestroy sets it to null, which is why each public accessor checks for null first.
     */
    private AudioCacheMap    audioCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);
    /**
     * Optional second receiver of status changes, called after the broadcast whenever it is
     * non-null.
     */
    private ItemStatusListener.StatusListener listener;
    /**
     * Installed on the current map. Every status change passes through here, so any change to any
     * item counts as an unsaved change.
     */
    private ItemStatusListener.StatusListener statusListener = new ItemStatusListener.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Stamping the time here keeps hasUnsavedChanges true until a save that started after
            // this moment succeeds.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    };
    /**
     * The four receivers are created and registered once in onCreate, and unregistered and cleared
     * in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of the save in flight, or empty when none is running. startSaving refuses a second save
     * of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. startLoading refuses a duplicate request, and loader
     * results for other names are ignored.
     */
    private String loadingFilename;
    /**
     * File whose map is audioCache. It stays empty until setCurrentCache first picks a file, and
     * it is the default name for SAVE_CACHE and LOAD_CACHE when no filename is given.
     */
    private String currentFilename = "";
    /**
     * A load deferred until the running save ends. The saver receiver starts it after a saved,
     * cancelled or error result, and startLoading clears it when it starts that name directly.
     */
    private String pendingLoadFilename = "";
    /**
     * URIs being downloaded that this service tracks. The set is null whenever it is empty, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Set from savingStartTime only when a save succeeds. Comparing it with lastChangeTime tells
     * whether the map changed since the last successful save began.
     */
    private long lastSaveTime;
    private long savingStartTime;
    private long lastChangeTime;
    /**
     * Number of startForeground calls not yet matched by finishDownload. finishDownload clamps it
     * so it never stays below zero.
     */
    private int activeDownloads;
    /**
     * Static, so it is shared by every instance of the service. It maps a cache filename to its
     * map, letting a switch back to a file reuse its entries without reloading them.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    // endregion

    // region OnCreate override
    @Override
    public void onCreate() {
        // The local broadcast manager and the notification manager are fetched first, because the
        // receivers and the notifications below depend on them.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel is only available on API 26+
            int importance = NotificationManager.IMPORTANCE_LOW;
            String description = getString(R.string.audio_manager_notification_channel);
            // The channel id "audio_cache" must match the one given to the notification builder,
            // or notifications on API 26+ have no channel.
            NotificationChannel channel = new NotificationChannel("audio_cache", description, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally supplies a map already. This replaces a null map or the
        // shared EMPTY map so that status changes are written to a map this instance owns.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);
        }
        // Without this hook, status changes would neither stamp lastChangeTime nor produce
        // STATUS_CHANGE broadcasts.
        audioCache.statusListener = statusListener;

        // All receivers are registered with LocalBroadcastManager, so they only hear broadcasts
        // sent inside this process.
        if (downloaderReceiver == null) {
            // FileDownloaderReceiver handles all five downloader results: DOWNLOADED, DOWNLOADING,
            // PROGRESS, CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("com.mivira.musik80s90s.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivira.musik80s90s.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivira.musik80s90s.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivira.musik80s90s.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivira.musik80s90s.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivira.musik80s90s.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivira.musik80s90s.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivira.musik80s90s.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // An empty savingFilename means no save is in flight, so the first startSaving
                // call is allowed through.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivira.musik80s90s.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivira.musik80s90s.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivira.musik80s90s.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivira.musik80s90s.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason, so the first startLoading call is not taken for a
                // duplicate.
                loadingFilename = "";
            }
        }

        // The updater reports when it has written a download path into a cache file other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivira.musik80s90s.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivira.musik80s90s.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivira.musik80s90s.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    // endregion

    // region OnStartCommand override
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch of the dispatch below matches one action string. An unknown action just
        // falls through to the return.
        String action = intent.getAction();
        // START only brings the service up. SET_ITEM is accepted but does nothing here.
        if (action.equals("com.mivira.musik80s90s.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivira.musik80s90s.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivira.musik80s90s.extra.FILENAME");
            // When the filename is missing or empty, the current file is used. If both are empty,
            // startSaving receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED, the save is skipped when nothing changed. For example,
            // lastChangeTime 1000 and lastSaveTime 1000 means no save is needed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivira.musik80s90s.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.mivira.musik80s90s.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivira.musik80s90s.extra.FILENAME");
            // Uses the same fallback to the current file as SAVE_CACHE. startLoading then ignores
            // an empty name or a name that is already loading.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoading(filename);
        }
        else if (action.equals("com.mivira.musik80s90s.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivira.musik80s90s.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivira.musik80s90s.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivira.musik80s90s.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivira.musik80s90s.extra.AUTOPLAY", false);
            // The pending intent is passed through to the downloader. It fires later, when the
            // DOWNLOADED or updater SAVED broadcast carries AUTOPLAY.
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.mivira.musik80s90s.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivira.musik80s90s.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivira.musik80s90s.extra.FROM_URI");
            // The boolean result is discarded here. Outcomes reach listeners only through the
            // DELETED and ERROR broadcasts.
            deleteItem(fromUri);
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
    // endregion

    // region Service Overrides
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder wrapping this instance and call its public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when new clients bind after all of them
        // had unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is dropped, so no late result broadcast acts
        // on a half-destroyed service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveCurrent registers the map under currentFilename in the static cacheMaps and starts
        // the saver, but only if there are unsaved changes. This must happen before audioCache is
        // set to null.
        saveCurrent();
        if (audioCache != null) {
            // The map may stay reachable through cacheMaps. Detaching both listeners stops it from
            // calling back into this destroyed service.
            audioCache.statusListener = null;
            audioCache.cacheMapListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }
    // endregion

    // region Public AudioCache-Related Methods

    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE, so that its reply merges
     * that file into the current map and deletes the file. The filename must not be null.
     */
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // The "notfound_" flag is set by markNotFound after a merge or after a
                    // FILE_NOT_FOUND reply. Either way, each file is asked for at most once.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // The current file is never merged into itself, and a file already marked is never
            // requested again.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivira.musik80s90s.extra.FILENAME", filename);
                intent.putExtra("com.mivira.musik80s90s.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the active cache file. The filename must not be null, and an empty name is ignored.
     */
    public final void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (audioCache != null) {
                // Choosing the same file again is a no-op.
                if (filename.equals(currentFilename))
                    return;
                // When another file is current, its map is registered and saved before the switch.
                // Then setCurrentFile runs below without merging.
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, audioCache);
                    saveCache(currentFilename);
                }
                else {
                    // No file was current yet. The entries gathered so far are merged into the
                    // chosen file's map, so nothing recorded before the first choice is lost.
                    setCurrentFile(filename, true);
                    return;
                }
            }
            // Also reached when audioCache is null, in which case the switch happens without
            // saving anything first.
            setCurrentFile(filename, false);
        }
    }

    /**
     * This and the setters below delegate to the current map. After onDestroy they silently do
     * nothing.
     */
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (audioCache != null)
            audioCache.setItemStatus(fromUri, status);
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (audioCache != null)
            audioCache.setItemFlag(fromUri, flag);
    }

    public final void setItemProgress(String fromUri, int timestamp, CacheItem.Status status) {
        if (audioCache != null)
            audioCache.setItemProgress(fromUri, timestamp, status);
    }

    public final void setItemPriority(String fromUri, int priority) {
        if (audioCache != null)
            audioCache.setItemPriority(fromUri, priority);
    }

    /**
     * Each getter returns an empty string when there is no map, so callers need no null check.
     */
    public final String getCacheDirectory() {
        if (audioCache != null)
            return audioCache.getCacheDirectory();
        return "";
    }

    public final String getCachePath(String fromUri) {
        if (audioCache != null)
            return audioCache.getCachePath(fromUri);
        return "";
    }
    public final String getCacheFilePath(String fromUri) {
        if (audioCache != null)
            return audioCache.getCacheFilePath(fromUri);
        return "";
    }

    public final boolean isDownloaded(String fromUri) {
        if (audioCache != null)
            return audioCache.isDownloaded(fromUri);
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (audioCache != null)
            return audioCache.isCached(fromUri);
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String fromUri) {
        if (audioCache != null)
            return audioCache.getItem(fromUri);
        return CacheItem.empty();
    }

    public final boolean downloadItem(String fromUri) {
        // Plain download: no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    public final boolean deleteItem(final String fromUri) {
        // Returns false, doing nothing, when there is no map, the URI is empty, the network is
        // unavailable or the item is not cached.
        if (audioCache == null || fromUri == null || fromUri.length() == 0 ||
                !NetworkChecker.isAvailable() || !audioCache.isCached(fromUri)) {
            return false;
        }
        final String filename;
        // The map is captured now, so the callback updates the map that held the item even if
        // audioCache is replaced before the deletion finishes.
        final AudioCacheMap cache = audioCache;
        filename = audioCache.getCachePath(fromUri);
        if (filename != null && filename.length() > 0) {
            File file = new File(filename);
            if (file.exists()) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        // Only a successful deletion clears the flag, returns the status to READY
                        // and broadcasts DELETED. A failure sends an error message naming the
                        // path.
                        if (success) {
                            cache.setItemFlag(fromUri, false);
                            cache.setItemStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, filename);
                        }
                        else
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
                    }
                });
                deleter.execute(filename);
            } else {
                // The file is already gone, so the entry is reset at once and no DELETED broadcast
                // is sent.
                audioCache.setItemFlag(fromUri, false);
                audioCache.setItemStatus(fromUri, CacheItem.Status.READY);
            }
        }
        // Returns true once the request is accepted, including when the map holds no path for the
        // item.
        return true;
    }

    /**
     * A URI already pending returns true with no side effects. Every other call enters the
     * foreground and raises activeDownloads. finishDownload lowers it again, at once where no
     * download is started.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // Checked before startForegroundNotification, so a repeated request for a pending URI does
        // not raise activeDownloads.
        if (isPending(fromUri))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Foreground starts before the checks below, which is why every early return calls
        // finishDownload to keep the count balanced.
        startForegroundNotification(notification);

        if (audioCache == null || fromUri == null || fromUri.length() == 0) {
            finishDownload();
            return false;
        }
        // A cached entry whose file still exists is reported as ALREADY_IN_CACHE. A cached entry
        // whose file is missing falls through and is downloaded again.
        if (!overwrite && audioCache.isCached(fromUri)) {
            String filename;
            filename = audioCache.getCachePath(fromUri);
            if (new File(filename).exists()) {
                audioCache.setItemStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, filename);
                finishDownload();
                return true;
            }
        }

        // Without a network, the hold is released and false is returned, leaving the item's status
        // untouched.
        if (!NetworkChecker.isAvailable()) {
            finishDownload();
            return false;
        }

        // Setting QUEUED goes through statusListener, so it also stamps lastChangeTime and
        // broadcasts STATUS_CHANGE.
        audioCache.setItemStatus(fromUri, CacheItem.Status.QUEUED);
        File dir = new File(audioCache.getCacheDirectory());
        // The result of mkdirs is not checked. It returns false when the directory already exists.
        dir.mkdirs();
        // The map chooses the target path and stores it, and TO_PATH is then read back from the
        // map, so the entry and the downloader agree on the path.
        String filename = audioCache.newDownloadPath(fromUri);
        audioCache.setCachePath(fromUri, filename);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.mivira.musik80s90s.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivira.musik80s90s.extra.TO_PATH", audioCache.getCachePath(fromUri));
        intent.putExtra("com.mivira.musik80s90s.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivira.musik80s90s.extra.AUTOPLAY", autoplay);
        // Tags the downloader's result broadcasts with the cache file that was current when the
        // download started. FileDownloaderReceiver uses this to tell current results from stale
        // ones.
        intent.putExtra("com.mivira.musik80s90s.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.mivira.musik80s90s.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.mivira.musik80s90s.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.mivira.musik80s90s.extra.OVERWRITE", false);
        // The downloader receives text/html as an unacceptable MIME type for this download.
        ArrayList<String> unacceptables = new ArrayList<>();
        unacceptables.add("text/html");
        intent.putStringArrayListExtra("com.mivira.musik80s90s.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptables);
        startService(intent);

        // The URI is marked pending only after the start succeeds. activeDownloads stays raised
        // until a DOWNLOADED, CANCELLED or ERROR result for this URI calls finishDownload.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Only items that are QUEUED or DOWNLOADING get a cancel request. Status and the foreground
     * count change later, when FileDownloaderReceiver gets CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (audioCache == null || fromUri == null || fromUri.length() == 0)
            return;
        CacheItem.Status status = audioCache.getItemStatus(fromUri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.mivira.musik80s90s.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivira.musik80s90s.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivira.musik80s90s.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivira.musik80s90s.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    // endregion

    // region Private AudioCache-Related Methods

    private void addPendingDownload(String fromUri) {
        // The set is created lazily and uses ArraySet, so adding a URI that is already present
        // leaves a single entry.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            // The set is dropped when it becomes empty, restoring the null state that isPending
            // and addPendingDownload expect.
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Safe to call with a null URI or an empty, null set. Both return false.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri);
    }

    private void setCurrentFile(String filename, boolean merge) {
        // When the file has no registered map, a fresh empty map is registered and a load is
        // started, and the merge flag has no effect. The entries arrive with the loader's LOADED
        // reply.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            audioCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);
            audioCache.statusListener = statusListener;
            putCacheMap(filename, audioCache);
            startLoading(filename);
        } else {
            // An existing map may have been detached or built elsewhere, so both listeners are
            // reattached before it becomes current.
            map.cacheMapListener = cacheMapListener;
            map.statusListener = statusListener;
            // With merge set, the current entries are copied into the target map. The check
            // against audioCache avoids merging a map into itself.
            if (merge && audioCache != null && map != audioCache) {
                map.mergeFrom(audioCache);
            }
            audioCache = map;
        }
        // Set last, so that a LOADED reply for this name matches currentFilename in the loader
        // receiver.
        currentFilename = filename;
    }

    final void startLoading(String filename) {
        // A null or empty name, or the name already loading, starts nothing.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivira.musik80s90s.extra.FILENAME", filename);
            // loadingFilename is set before the service starts, so a second call for the same name
            // is refused straight away.
            loadingFilename = filename;
            startService(intent);
            // Starting the deferred name directly means the saver receiver must not start it a
            // second time.
            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    private void saveCache(String filename) {
        // Always saves the map that is current now, under whatever name is given.
        startSaving(filename, audioCache);
    }

    private void saveCurrent() {
        // A no-op when nothing changed since the start of the last successful save.
        if (hasUnsavedChanges())
            saveCache(currentFilename);
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        // Only one save per name can be in flight. A save of a different name replaces
        // savingFilename, so results for the earlier name are then ignored.
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, because the intent
            // carries only the filename and not the map.
            putCacheMap(filename, cache);
            intent.putExtra("com.mivira.musik80s90s.extra.FILENAME", filename);
            savingFilename = filename;
            // Recording the start time, not the finish time, keeps changes made during the save
            // counted as unsaved.
            savingStartTime = System.currentTimeMillis();
            // On API 26+ this uses startForegroundService, which obliges the saver service to
            // enter the foreground itself.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Merges the current cache into the loaded one and deletes the loaded file
    private boolean mergeAndDelete(String filename) {
        // Refuses to merge the current file into itself, and refuses when no map is registered
        // under that name.
        if (filename == null || filename.length() == 0 ||
                filename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            return false;
        }
        if (map != null) {
            map.cacheMapListener = cacheMapListener;
            map.statusListener = statusListener;
            // The current entries are merged into the loaded map, which then becomes current and
            // is registered under currentFilename. The loaded file's entries thus live on in the
            // current file.
            if (map != audioCache && audioCache != null) {
                map.mergeFrom(audioCache);
            }
            this.audioCache = map;
            putCacheMap(currentFilename, this.audioCache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            // The deletion result is ignored.
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                }
            });
            deleter.execute(path);
        }
        // Marking the file stops requestLoad from asking for it again, and its cacheMaps entry is
        // dropped because its entries now belong to the current file.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            cacheMaps.remove(filename);
        return true;
    }

    private void startUpdaterService(String filename, String fromUri, String toPath, Intent
            downloaderIntent) {
        // All three strings are required. Otherwise nothing is started.
        if (filename == null || filename.isEmpty() || fromUri == null ||
                fromUri.isEmpty() || toPath == null || toPath.isEmpty())
            return;
        Intent intent = new Intent("com.mivira.musik80s90s.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (downloaderIntent != null) {
            // The downloader's extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the
            // updater. The three extras set after this override any copied values with the same
            // keys.
            intent.putExtras(downloaderIntent.getExtras());
        }
        intent.putExtra("com.mivira.musik80s90s.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.mivira.musik80s90s.extra.KEY", fromUri);
        intent.putExtra("com.mivira.musik80s90s.extra.PATH", toPath);
        // Uses startForegroundService, so the updater is held to the same foreground contract as
        // the saver.
        ContextCompat.startForegroundService(this, intent);
    }

    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // An empty or null name is ignored. A null map removes the entry, since ConcurrentHashMap
        // accepts neither null keys nor null values.
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty or null name, or when no map has been registered yet.
        return filename == null || filename.length() <= 0 || cacheMaps == null ? null
                       : cacheMaps.get(filename);
    }

    private static void markNotFound(Context appContext, String filename) {
        if (filename != null && filename.length() > 0) {
            // Uses the same preferences file and "notfound_" key prefix that requestLoad reads.
            SharedPreferences prefs = appContext.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk in the background, but the in-memory preferences show
                    // the flag immediately.
                    editor.apply();
                }
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // For example, a change at 3000 and a save started at 3500 that succeeds sets lastSaveTime
        // to 3500, so this returns false until the next change.
        return lastChangeTime > lastSaveTime;
    }
    // endregion

    // region Local Broadcast Senders
    final void broadcastLoaded(String filename) {
        // Every broadcast sender adds CATEGORY_DEFAULT and goes through the local broadcast
        // manager only.
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80s90s.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivira.musik80s90s.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80s90s.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivira.musik80s90s.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80s90s.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the name string of its enum constant.
        intent.putExtra("com.mivira.musik80s90s.extra.STATUS", status.name());
        intent.putExtra("com.mivira.musik80s90s.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80s90s.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivira.musik80s90s.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivira.musik80s90s.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80s90s.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivira.musik80s90s.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivira.musik80s90s.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80s90s.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivira.musik80s90s.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivira.musik80s90s.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80s90s.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty and no message is sent, so listeners learn only that something
        // failed.
        intent.putExtra("com.mivira.musik80s90s.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers in this class pass a URI, not a filename, as the first argument. It ends up in the
     * FILE extra.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80s90s.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivira.musik80s90s.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivira.musik80s90s.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80s90s.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivira.musik80s90s.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80s90s.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivira.musik80s90s.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivira.musik80s90s.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // endregion

    // region Local Receivers

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles replies for downloads that finished while a different cache file was current,
         * after the updater has written the path into that file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivira.musik80s90s.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivira.musik80s90s.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivira.musik80s90s.extra.PATH");

                    boolean autoplay  = intent.getBooleanExtra("com.mivira.musik80s90s.extra.AUTOPLAY", false);
                    // Autoplay fires here as well as in FileDownloaderReceiver. A cancelled
                    // pending intent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivira.musik80s90s.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // handle original request
                    if (isPending(fromUri)) {
                        // A pending URI means this service still holds foreground for it, so the
                        // hold is released. Either way, DOWNLOADED is broadcast.
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivira.musik80s90s.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivira.musik80s90s.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancel or error releases the hold only for a pending URI, and sends no
                    // broadcast of its own.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.mivira.musik80s90s.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivira.musik80s90s.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Applies downloader results to the current map. Results tagged with another cache file are
     * applied only when the current map already knows the URI as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivira.musik80s90s.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = false;
            // A null filename tag is treated as not current.
            if (filename != null && filename.equals(currentFilename))
                isCurrent = true;
            if ("com.mivira.musik80s90s.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivira.musik80s90s.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // if not current, only continue if known
                    if (isCurrent || audioCache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivira.musik80s90s.extra.TO_PATH");
                        audioCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marking the URI pending here lets later CANCELLED or ERROR results count
                        // as the original request.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivira.musik80s90s.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivira.musik80s90s.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // if not current, only continue if known
                    if (isCurrent || audioCache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivira.musik80s90s.extra.TO_PATH");
                        audioCache.setItemFlag(fromUri, true);
                        audioCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay  = intent.getBooleanExtra("com.mivira.musik80s90s.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivira.musik80s90s.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // when fromUri is pending, it's the original request
                        boolean isOriginal = isCurrent || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        // handle original request
                        if (isOriginal)
                            finishDownload();
                    }
                    // Runs for any stale result, whether or not the branch above ran, so the other
                    // cache file still gets the new path.
                    if (!isCurrent) {
                        // update path in filename for fromUri key using intent as original
                        String toPath = intent.getStringExtra("com.mivira.musik80s90s.extra.TO_PATH");
                        startUpdaterService(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.mivira.musik80s90s.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivira.musik80s90s.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // if not current, only continue if known
                    if (isCurrent || audioCache.isDownloaded(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivira.musik80s90s.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivira.musik80s90s.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivira.musik80s90s.extra.TO_PATH");
                        String progressFilename = "";
                        if (toPath != null) {
                            // Shows only the last path segment in the notification.
                            progressFilename = fileNameOf(toPath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(progressFilename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reuses the foreground notification id, so the progress replaces the
                        // content of the ongoing notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivira.musik80s90s.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivira.musik80s90s.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // if not current, only continue if known
                    if (isCurrent || audioCache.isDownloaded(fromUri)) {
                        audioCache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                        // if filename is pending, this is the original request
                        boolean isOriginal = isCurrent || isPending(fromUri);
                        if (isOriginal) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.mivira.musik80s90s.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivira.musik80s90s.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // if not current, only continue if known
                    if (isCurrent || audioCache.isDownloaded(fromUri)) {
                        audioCache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.mivira.musik80s90s.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivira.musik80s90s.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the message text travels in the FILE extra, unlike
                            // broadcastErrorMessage, which uses ERROR_MESSAGE.
                            errorIntent.putExtra("com.mivira.musik80s90s.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // if filename is pending, this is the original request
                        boolean isOriginal = isCurrent || isPending(fromUri);
                        // Only the original request releases the foreground hold. Stale results
                        // for unknown URIs change nothing.
                        if (isOriginal) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies results only for the save in flight, then starts any load that was deferred behind
     * it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivira.musik80s90s.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80s90s.extra.FILENAME");
                // Only the save in flight is accepted. lastSaveTime advances only on success, so a
                // cancel or error leaves the changes unsaved; it takes the time the save started,
                // so a change made while it ran stays unsaved too.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // The deferred load runs after whichever result ends the save: saved,
                    // cancelled or error.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.mivira.musik80s90s.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80s90s.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes stay unsaved
                    // and the next saveCurrent retries.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.mivira.musik80s90s.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80s90s.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // An error is reported without a filename, and lastSaveTime is not advanced.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Completes loads started by startLoading, and merge requests started by requestLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivira.musik80s90s.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80s90s.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivira.musik80s90s.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A successful merge bumps lastChangeTime, so the merged entries count as
                        // unsaved and are written by the next save. A failed merge broadcasts
                        // nothing.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The loaded file is still current, so its registered map becomes active
                        // and the current entries are merged into it when it is a different map.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Another file's map stays registered under its name for a later switch.
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivira.musik80s90s.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80s90s.extra.FILENAME");
                // Only a cancel for the load in flight is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivira.musik80s90s.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80s90s.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivira.musik80s90s.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is simply marked so that requestLoad never
                // asks for it again. Nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivira.musik80s90s.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80s90s.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivira.musik80s90s.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are ignored. Only the load in flight reports an
                // error.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }


    // endregion

    // region Notification Builder methods
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and then reused. Later setContentText and setProgress calls change this
        // shared builder, so their values persist into the next build.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void finishDownload() {
        // For example, two downloads raise the count to 2. The first to finish leaves 1, so
        // foreground stays. The second reaches 0, saves any changes and removes the notification.
        activeDownloads--;
        if (activeDownloads <= 0) {
            // Clamping keeps an unmatched call from leaving the count negative, which would make
            // the next download end foreground early.
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    private void startForegroundNotification(Notification notification) {
        // Each call reposts under the same id, so several downloads share one notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    // endregion

    // region Private Utility methods
    private static String fileNameOf(String path) {
        // For example, "/music/a/song.mp3" gives "song.mp3". A backslash is used only when there
        // is no slash, and a path with neither is returned unchanged.
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0)
            pos = path.lastIndexOf('\\');
        if (pos >= 0)
            path = path.substring(pos +1);
        return path;
    }
    // endregion

}
