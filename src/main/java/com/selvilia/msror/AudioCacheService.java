/*
 * Keeps an in-memory map of audio cache entries, keyed by source URI, and drives helper services
 * that download files and that load, save and update cache files. It then tracks their progress
 * through the local broadcasts they send back. Requests arrive as intents through onStartCommand
 * or as direct calls through the binder. Every status change in the working map passes through
 * statusBroadcaster, which stamps lastChangeTime and rebroadcasts it. A static registry maps cache
 * file names to maps, so switching or merging can reuse a map already in memory. Each download
 * that goes ahead raises activeDownloadCount and keeps the service in the foreground. Finished,
 * cancelled and failed downloads lower the count, and at zero the cache is saved if changed and
 * the notification is dismissed.
 */
package com.selvilia.msror;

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

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheApi so that bound clients, which receive a LocalBinder wrapping this instance,
 * can call the same methods that the intent actions reach.
 */
public class AudioCacheService extends Service implements CacheApi {

    // Intent types
    public static final String ACTION_PRIMARY_CACHE_START = "com.selvilia.msror.AudioCache.action.START";
    /**
     * Each action below is dispatched by onStartCommand. The START action's branch does nothing,
     * so sending it only makes sure the service has been created and onCreate has run.
     */
    public static final String ACTION_SAVE_PRIMARY_CACHE = "com.selvilia.msror.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_PRIMARY_CACHE = "com.selvilia.msror.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_WORKING_CACHE = "com.selvilia.msror.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD_FILE = "com.selvilia.msror.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE_FILE = "com.selvilia.msror.AudioCache.action.DELETE";

    /**
     * Static registry of cache maps keyed by cache file name, shared by every instance of the
     * service and created lazily on the first registration. It is a ConcurrentHashMap, so other
     * components can read it while the service writes to it.
     */
    private static Map<String, AudioCacheMap> _caches;
    // The capacity of cacheMap
    static int getDefaultCapacity() { return 1024; }

    /**
     * The working map that every request and receiver acts on. switchCache and a merge-and-delete
     * load replace it, and onDestroy sets it to null. Most callers therefore check it for null
     * first.
     */
    AudioCacheMap cacheMap;

    /**
     * Name of the cache file that cacheMap belongs to. While it is empty, the save and load
     * actions have no fallback name, and saveIfChanged passes an empty name that startSaver
     * ignores.
     */
    String currentFileName = "";
    /**
     * Name of the load now running. startLoader refuses a second load for the same name, and the
     * loader receiver clears the field when that load succeeds, is cancelled, fails or is not
     * found.
     */
    private String loadingFileName;
    /**
     * A load to start once the current save finishes. Each saver result starts it and then clears
     * it, and startLoader also clears it when that same name begins loading.
     */
    private String queuedFileName = "";
    /**
     * Name of the save now running. startSaver refuses a second save of the same name until a
     * SAVED, CANCELLED or ERROR result for that name clears the field.
     */
    private String savingFileName;
    /**
     * isSaveNeeded() compares these two times. lastChangeTime is set on every status change and
     * after a load or merge. When a save completes, lastSaveTime is set to the time that save
     * started. For example, a change at 1000 and a save started at 1200 mean no save is needed
     * until the next change.
     */
    private long lastChangeTime;
    /**
     * Holds the start time echoed back in the saver's TIMESTAMP extra, or 0 if that extra is
     * missing.
     */
    private long lastSaveTime;
    /**
     * Number of downloads holding the foreground notification. showForeground raises it, and each
     * finish, cancel or error for a pending URI lowers it. It is clamped at 0, and reaching 0
     * saves if needed and leaves the foreground.
     */
    private int activeDownloadCount;

    /**
     * Given to each map this service adopts. It turns the map's own deletion outcome into a
     * DELETED broadcast, or into an ERROR broadcast naming the path when the deletion fails.
     */
    private AudioCacheMap.EntryDeleteListener mapListener = new AudioCacheMap.EntryDeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Optional extra listener that statusBroadcaster calls after broadcasting each change. While
     * it is null, the call is skipped.
     */
    private CacheApi.StatusListener statusListener;
    /**
     * Attached to the working map so that every status change stamps lastChangeTime, goes out as a
     * STATUS_CHANGE broadcast and reaches statusListener. It must not fire before onCreate has set
     * broadcaster.
     */
    private CacheApi.StatusListener statusBroadcaster;

    /**
     * Local, in-process broadcast manager. It is set in onCreate and used both for every outgoing
     * broadcast and to register the four receivers.
     */
    LocalBroadcastManager broadcaster;

    // Notification
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs of downloads in flight that this service tracks. It is created on the first add and
     * reset to null whenever it empties, so isPending treats null as "none pending".
     */
    private Set<String> pendingDownloads;

    /**
     * Each receiver field is null while unregistered. onCreate registers only those still null,
     * and onDestroy unregisters them and nulls them again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The constructor already builds a map and the status broadcaster, but it does not connect
     * them. onCreate attaches statusBroadcaster to the map after broadcaster exists.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        statusBroadcaster = new CacheApi.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                // Every status change marks the cache as changed, so isSaveNeeded turns true until
                // a save that started after this moment completes.
                lastChangeTime = System.currentTimeMillis();
                // Broadcast the change
                Intent broadcast = new Intent();
                broadcast.setAction("com.selvilia.msror.AudioCache.broadcast.STATUS_CHANGE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.selvilia.msror.extra.STATUS", status.name());
                broadcast.putExtra("com.selvilia.msror.extra.FILE", key);
                broadcaster.sendBroadcast(broadcast);
                // The external listener is called only after the broadcast has gone out, and only
                // when one is set.
                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // broadcaster must be set before the receivers below are registered and before any status
        // change is broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Prepares ConnectionChecker, whose isAvailable() is consulted by both enqueueDownload and
        // deleteCachedFile.
        ConnectionChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" is the same one getNotificationBuilder uses. Channels
            // exist only from Android O onward, which is why this block is guarded by the SDK
            // check.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map with a fresh one, so the code below always has a real
        // map to attach the broadcaster to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        // From here on, status changes in the working map are broadcast and stamp lastChangeTime.
        cacheMap.statusListener = statusBroadcaster;

        // Register the receiver for downloads
        if (downloaderReceiver == null) {
            // Listens for the five downloader results: downloading, downloaded, progress,
            // cancelled and error. FileDownloaderReceiver tells them apart by action.
            IntentFilter downloadFilter = new IntentFilter("com.selvilia.msror.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.selvilia.msror.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.selvilia.msror.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.selvilia.msror.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.selvilia.msror.FileDownloader.broadcast.ERROR");
            // The service's own broadcasts add CATEGORY_DEFAULT. An intent matches a filter only
            // if the filter lists all of the intent's categories, so each filter here adds the
            // same category.
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, downloadFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.selvilia.msror.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.selvilia.msror.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.selvilia.msror.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, saverFilter);
            // A new saver registration starts with no save in progress.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.selvilia.msror.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.selvilia.msror.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.selvilia.msror.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.selvilia.msror.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, loaderFilter);
            // Likewise, a new loader registration starts with no load in progress.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            // The updater reports results for downloads recorded into a cache file other than the
            // current one. Those are routed to it from the DOWNLOADED branch of
            // FileDownloaderReceiver.
            IntentFilter updaterFilter = new IntentFilter("com.selvilia.msror.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.selvilia.msror.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.selvilia.msror.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Routes each intent by its action to a save, load, cache switch, download or delete.
     * START_NOT_STICKY means the system does not recreate the service just to call this again
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is called when intents are passed to startService()

        String action = intent.getAction();

        // ACTION_PRIMARY_CACHE_START
        if (action.equals(ACTION_PRIMARY_CACHE_START)) {
            // Do nothing.
        }

        else if (action.equals(ACTION_SAVE_PRIMARY_CACHE)) {
            // When the save action carries no name and currentFileName is empty, the name stays
            // null or empty, and startSaver then does nothing.
            String saveFileName = intent.getStringExtra("com.selvilia.msror.extra.FILENAME");
            // If the filename isn't passed in the intent, use the current filename
            if ((saveFileName == null || saveFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                saveFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save happens only when isSaveNeeded is true. For
            // example, a change at 1000 after a save that started at 900 gives true, so the save
            // runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.selvilia.msror.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(saveFileName);
            }
        }

        else if (action.equals(ACTION_LOAD_PRIMARY_CACHE)) {
            // The same fallback rule as for saving applies, and startLoader ignores a name that is
            // still empty.
            String filename = intent.getStringExtra("com.selvilia.msror.extra.FILENAME");
            // If the filename isn't passed in the intent, use the current filename
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Start the loader service
            startLoader(filename);
        }

        else if (action.equals(ACTION_SET_WORKING_CACHE)) {
            // The named cache becomes the working one: a registered map is adopted, otherwise it
            // is loaded from its file.
            switchCache(intent.getStringExtra("com.selvilia.msror.extra.FILENAME"), false);
        }

        else if (action.equals(ACTION_DOWNLOAD_FILE)) {
            // An absent OVERWRITE or AUTOPLAY extra counts as false, and an absent autoplay intent
            // as null.
            String fromUri = intent.getStringExtra("com.selvilia.msror.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selvilia.msror.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selvilia.msror.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selvilia.msror.extra.AUTOPLAY_INTENT");
            this.enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals(ACTION_DELETE_FILE)) {
            // The delete action carries the cache key under the FROM_URI extra, not a file path.
            String path = intent.getStringExtra("com.selvilia.msror.extra.FROM_URI");
            deleteCachedFile(path);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Each call counts one more download. Reusing the same notification id each time replaces the
     * shown notification instead of adding another.
     */
    private void showForeground(Notification notification) {
        this.activeDownloadCount++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the working map under currentFileName only when a status change, load or merge came
     * after the last completed save.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves without checking isSaveNeeded; startSaver still applies its own guards.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Does nothing for an empty name, a null map or a name already being saved. The map is
     * registered under the name first, because the saver intent carries only the name and the
     * start time. That start time comes back in the SAVED result and becomes lastSaveTime.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            intent.putExtra("com.selvilia.msror.extra.FILENAME", fileName);
            intent.putExtra("com.selvilia.msror.extra.TIMESTAMP", System.currentTimeMillis());
            savingFileName = fileName;
            // ContextCompat starts it as a foreground service on Android O and later, and as a
            // plain service before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Does nothing for an empty name or a name already loading. The result arrives at
     * AudioCacheLoaderReceiver, which switches to the loaded map when the name is still current.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.selvilia.msror.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * An empty or null name is ignored, and a null map removes the entry for that name. For
     * example, registerCache("a", null) drops "a", while registerCache("", m) changes nothing.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (_caches == null) {
                _caches = new ConcurrentHashMap<>();
            }
            if (map != null) {
                _caches.put(filename, map);
            }
            else {
                _caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, for a registry not yet created, or for a name with no entry.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        if (filename != null && filename.length() > 0 && _caches != null) {
            return _caches.get(filename);
        }
        return null;
    }

    /**
     * Makes fileName the current cache. With no registered map, a fresh empty map is registered
     * and a load is started. With a registered map, that map is adopted, and if merge is set and
     * it differs from the working map, the working map is first merged into it. The loader's
     * LOADED result calls this again with merge set.
     */
    final void switchCache(String fileName, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.getRegisteredCache(fileName);
        if (newCache == null) {
            // No in-memory cache exists for this filename yet,
            // so create one and register it
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            cacheMap.statusListener = statusBroadcaster;
            AudioCacheService.registerCache(fileName, cacheMap);

            // Load the new cache from permanent storage
            startLoader(fileName);
        }
        else {
            // A cache already exists.

            // Assign the map and event function
            newCache.deleteListener = mapListener;
            // Both listeners are attached to the adopted map, so its deletions and status changes
            // report through this service.
            newCache.statusListener = statusBroadcaster;
            // Merging a map into itself is skipped, as is merging from a null working map.
            if (merge && cacheMap != null && newCache != cacheMap) {
                // Merge the previous cache into the new one
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set the current filename
        currentFileName = fileName;
    }

    /**
     * Strictly greater than: a change stamped in the same millisecond as the saved start time does
     * not count as unsaved.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set keeps one entry per URI, so adding a URI twice leaves a single entry.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI and while nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri));
    }

    @Override
    public final boolean requestDownload(String fromUri) {
        // A plain request: it never overwrites an existing file and never autoplays.
        return this.enqueueDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and then reused, so the content text and progress set by later callers
            // stay on the shared builder until they are set again. It is ongoing and alerts only
            // once, so progress updates refresh the notification quietly.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

    /**
     * Returns true when the URI is already pending, when its cached file still exists, or when a
     * download was started. Returns false with no map, with an empty URI, or without a connection.
     */
    @Override
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A duplicate request returns before showForeground, so it does not raise
        // activeDownloadCount a second time.
        if (this.isPending(fromUri)) {
            // Already pending
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A cached entry short-circuits only if its file still exists on disk. If the file is
        // gone, the download proceeds as a fresh one.
        if (! overwrite && cacheMap.isCached(fromUri)) {
            // File is cached already. Just send a broadcast to allow playback.
            String path = cacheMap.getPath(fromUri);
            java.io.File file = new java.io.File(path);
            if (file.exists()) {
                // Setting READY stamps lastChangeTime through statusBroadcaster, just as any other
                // status change does.
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyCached(fromUri, path);
                return true;
            }
            // Pre-downloaded file must have been deleted, so download may continue...
        }

        // Checked before showForeground, so a request refused for lack of a connection leaves the
        // count unchanged.
        if (!ConnectionChecker.isAvailable()) {
            return false;
        }

        // Show the foreground notification only for a download that goes ahead, so that each
        // count has a finished, failed or cancelled download to take it back.
        showForeground(getNotificationBuilder()
                .setContentText("")
                .build());

        // The status is set before the downloader starts, so listeners see the entry as queued
        // first.
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        java.io.File dir = new java.io.File(cacheMap.getDirectory());
        // Makes sure the cache directory exists before a path inside it is handed to the
        // downloader; the mkdirs result is not checked.
        dir.mkdirs();

        String path = cacheMap.generatePath(fromUri);
        // The generated path is stored on the entry and then read back from the map for TO_PATH,
        // so the map and the downloader agree on the path.
        cacheMap.setPath(fromUri, path);

        // Fire up the downloader
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.selvilia.msror.extra.FROM_URI", fromUri);
        intent.putExtra("com.selvilia.msror.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.selvilia.msror.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.selvilia.msror.extra.AUTOPLAY", autoplay);
        // The downloader echoes this name back. FileDownloaderReceiver compares it with
        // currentFileName to decide whether the result belongs to the working cache or should go
        // to the updater.
        intent.putExtra("com.selvilia.msror.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.selvilia.msror.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.selvilia.msror.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is always told not to overwrite. The overwrite argument only decides
        // whether an existing cached file short-circuits the request above.
        intent.putExtra("com.selvilia.msror.extra.OVERWRITE", false);
        ArrayList<String> invalidMimeTypes = new ArrayList<>();
        invalidMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.selvilia.msror.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);

        startService(intent);

        // The URI is marked pending only after the downloader has been started, so a later result
        // for it lowers activeDownloadCount.
        this.addPending(fromUri);

        // The foreground notification is removed when all pending downloads finish.
        return true;
    }

    /**
     * Returns false with no map, with an empty key, without a connection, or when the key is not
     * cached. Otherwise it returns true, even when the stored path is empty and nothing is done.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (ConnectionChecker.isAvailable() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getPath(fromUri);

            if (path != null && path.length() > 0) {

                java.io.File file = new java.io.File(path);
                if (file.exists()) {
                    // Delete the file in the background so we don't stall the main thread
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleter.execute(path);
                }
                else {
                    // File is already gone. Just make sure cacheMap is aware.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        // Else there is nothing more to do
        return false;
    }

    /**
     * These accessors return an empty string, an empty item or false once onDestroy has cleared
     * cacheMap, instead of failing.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasCacheItem(String key) {
        return (cacheMap != null ? cacheMap.hasItem(key) : false);
    }

    public final boolean isCached(String path) {
        return (cacheMap != null ? cacheMap.isCached(path) : false);
    }

    /**
     * The flag is passed straight through to setDownloaded on the working map.
     */
    public final void setItemFlag(String path, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(path, flag);
        }
    }

    /**
     * Each setter below is a no-op while there is no working map.
     */
    public final void setItemProgress(String path, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(path, progress);
        }
    }

    public final void setItemState(String path, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setStatus(path, state);
        }
    }

    public final void setItemProgressState(String path, int progress, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(path, progress, state);
        }
    }

    public final String getItemPath(String path) {
        return (cacheMap != null ? cacheMap.getPath(path) : "");
    }

    public final String getItemName(String path) {
        return (cacheMap != null ? cacheMap.getName(path) : "");
    }

    /**
     * Unregisters the receivers first, so no result can arrive during teardown. It then saves if
     * needed while cacheMap still exists, and finally detaches the listeners. The map stays in the
     * static registry, and detaching stops it from calling back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here, before saveIfChanged below, means an earlier save of
            // the current name that is still in flight does not block this final save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the cache if needed
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called when the user swipes off the recents list
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this same service instance.
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        /*
          Return true if onRebind() should be called the next time the service binds.
        */
        return true;
    }

    /**
     * Tells local listeners that the key has been downloaded to the given path. It is used both
     * for downloads into the working cache and for those recorded by the updater.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        // Broadcast about the download
        Intent broadcast = new Intent();
        broadcast.setAction("com.selvilia.msror.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selvilia.msror.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.selvilia.msror.extra.TO_PATH", path);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent when a request finds the file already on disk, so listeners can play it without waiting
     * for a download.
     */
    private void broadcastAlreadyCached(String fromUri, String path) {
        // Broadcast that the file is already in the cache
        Intent broadcast = new Intent();
        broadcast.setAction("com.selvilia.msror.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selvilia.msror.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.selvilia.msror.extra.TO_PATH", path);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent after a load switches or merges into the working cache. It carries the loaded file's
     * name.
     */
    final void broadcastLoaded(String filename) {
        // Broadcast about the load
        Intent broadcast = new Intent();
        broadcast.setAction("com.selvilia.msror.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selvilia.msror.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent for a cancelled load or save started by this service, naming the file.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.selvilia.msror.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selvilia.msror.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String path) {
        // Broadcast that the file at "path" was deleted
        Intent broadcast = new Intent();
        broadcast.setAction("com.selvilia.msror.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selvilia.msror.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.selvilia.msror.extra.TO_PATH", path);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * A generic error: FILE is empty and there is no message extra.
     */
    final void broadcastError() {
        // Broadcast about the error
        Intent broadcast = new Intent();
        broadcast.setAction("com.selvilia.msror.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selvilia.msror.extra.FILE", "");
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The FILE extra carries whatever identifies the failure, which is a cache key at every call
     * site in this file.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        // Send broadcast
        Intent broadcast = new Intent();
        broadcast.setAction("com.selvilia.msror.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selvilia.msror.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.selvilia.msror.extra.FILE", fileName);
        broadcaster.sendBroadcast(broadcast);
    }

    // Records in the preferences that the cache file with this name
    // is not found.
    private static void markNotFound(Context context, String filename) {
        // Records a flag under the key "notfound_" plus the file name in the private preferences
        // file "AudioCacheService". For example, the name "main" sets notfound_main to true; an
        // empty or null name is ignored.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply() writes the change in the background without blocking the caller.
                    editor.apply();
                }
            }
        }
    }

    /*
     * Downloader Broadcast Receiver
     * This is invoked in the main application thread
    */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Updates the working map, the pending set and the foreground notification from downloader
         * broadcasts. A result is accepted when it names the current cache file or when the
         * working map already holds its key.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.selvilia.msror.extra.AUDIO_CACHE_FILENAME");
            // False when the downloader sent no cache name or sent a different one, for example a
            // name that was current when the download was queued but has since been switched away
            // from.
            boolean isCurrentFilename = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            // A download is starting
            if ("com.selvilia.msror.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.selvilia.msror.extra.FROM_URI");
                if (from != null && from.length() > 0) {

                    if (isCurrentFilename || cacheMap.hasItem(from)) {
                        String to = intent.getStringExtra("com.selvilia.msror.extra.TO_PATH");

                        // Update the status to downloading
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // Adding the URI here means that its later finish, cancel or error lowers
                        // activeDownloadCount, even when the download was not enqueued through
                        // this service.
                        addPending(from);

                        // Broadcast the change
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.selvilia.msror.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.selvilia.msror.extra.FROM_URI", from);
                        broadcast.putExtra("com.selvilia.msror.extra.TO_PATH", to);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }

            }

            // A download has finished
            if ("com.selvilia.msror.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.selvilia.msror.extra.FROM_URI");
                if (from != null && from.length() > 0) {

                    boolean isPending = false;
                    // The result belongs to a cache file other than the current one, so it is also
                    // forwarded to the updater below.
                    boolean switchedCache = !isCurrentFilename;

                    if (isCurrentFilename || cacheMap.hasItem(from)) {
                        String to = intent.getStringExtra("com.selvilia.msror.extra.TO_PATH");

                        // Mark it as downloaded
                        cacheMap.setDownloaded(from, true);
                        // setDownloaded comes before setStatus, so the DOWNLOADED status broadcast
                        // goes out with the entry already flagged as downloaded.
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);

                        // Attempt autoplay
                        if (intent.getBooleanExtra("com.selvilia.msror.extra.AUTOPLAY", false)) {
                            // Autoplay fires only when the AUTOPLAY extra is true and an autoplay
                            // intent came with it.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selvilia.msror.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // This exception never happens unless you call cancel() on
                                    // the PendingIntent
                                }
                            }
                        }

                        // Pending is read before the URI is removed below; after the removal,
                        // isPending(from) would always be false.
                        isPending = isCurrentFilename || isPending(from);

                        // Remove it from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);
                    }

                    // Only a download this service was counting lowers the count. Reaching zero
                    // saves the working cache if it changed and removes the notification through
                    // stopForeground(true).
                    if (isPending) {
                        // Only decrement this if the file is pending
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Dismiss the service notification
                            stopForeground(true);
                        }
                    }

                    if (switchedCache) {
                        // The download belongs to a cache file other than the current one,
                        // so let the updater service record it there.
                        String path = intent.getStringExtra("com.selvilia.msror.extra.TO_PATH");
                        // The updater is started only when the cache name, key and path are all
                        // present. All downloader extras are copied across, so AUTOPLAY and the
                        // autoplay intent reach the updater's SAVED result.
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
                                && from != null && !from.isEmpty()
                                && path != null && !path.isEmpty()) {
                            // Prepare the intent for the updater service
                            Intent updateIntent = new Intent("com.selvilia.msror.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Add all the extras sent by the file downloader into the intent
                            updateIntent.putExtras(intent.getExtras());
                            // Add the filename, key and path
                            updateIntent.putExtra("com.selvilia.msror.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("com.selvilia.msror.extra.KEY", from);
                            updateIntent.putExtra("com.selvilia.msror.extra.PATH", path);
                            // Fire up the updater service
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                // Each branch returns after its action, so one broadcast is handled by at most one
                // branch.
                return;
            }

            // Progress
            if ("com.selvilia.msror.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String from = intent.getStringExtra("com.selvilia.msror.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasItem(from)) {

                        // A missing extra reads as 0. Both counts are narrowed to int for
                        // setProgress, so they are exact only below 2^31 bytes.
                        long progress = intent.getLongExtra("com.selvilia.msror.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.selvilia.msror.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.selvilia.msror.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // Takes the name after the last separator. For example,
                            // "/cache/a/song.mp3" gives "song.mp3", a path with only backslashes
                            // splits on the last backslash, and a path with no separator is used
                            // whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = path.substring(pos + 1);
                            } else {
                                filename = path;
                            }
                        }

                        // Update the notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Uses the same id as the foreground notification, so the download
                        // progress replaces its content.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // Cancelled
            if ("com.selvilia.msror.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // A cancel marks the entry CANCELLED. It lowers the count only for a result of the
                // current cache or for a URI pending here.
                String from = intent.getStringExtra("com.selvilia.msror.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasItem(from)) {
                        // Mark it so in the hash table
                        cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
                        // If we started it or we were already waiting on it,
                        // decrement the download count and check if we can stop
                        // the service when all downloads are complete/canceled
                        if (isCurrentFilename || isPending(from)) {
                            // Remove it from pending list
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                // Dismiss the service notification
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // Error
            if ("com.selvilia.msror.FileDownloader.broadcast.ERROR".equals(action)) {
                // An error occurred during the download
                String from = intent.getStringExtra("com.selvilia.msror.extra.FROM_URI");
                // An error marks the entry ERROR. The downloader's message is rebroadcast when
                // present, otherwise a generic error is sent, and the pending count is then
                // lowered as for a cancel.
                if (from != null && from.length() > 0) {
                    if (isCurrentFilename || cacheMap.hasItem(from)) {

                        // Mark it so in the hash table
                        cacheMap.setStatus(from, CacheItem.Status.ERROR);

                        // Send broadcast
                        String errorMessage = intent.getStringExtra("com.selvilia.msror.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Rebroadcast message
                            broadcastErrorMessage(from, errorMessage);
                        } else {
                            broadcastError();
                        }

                        // If we started it or we were already waiting on it,
                        // decrement the download count and check if we can stop
                        // the service when all downloads are complete/canceled
                        if (isCurrentFilename || isPending(from)) {
                            // Remove it from pending list
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                // Dismiss the service notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /*
     * AudioCacheLoader Receiver
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Applies loader results. A plain load of the current name switches to the loaded map with
         * merging. A merge-and-delete load of another name folds the working map into that loaded
         * map, keeps it under the current name and deletes the other name's file. Results for
         * other names without the merge flag are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A load has completed
            if ("com.selvilia.msror.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // The cachemap has been loaded.
                String loadedFilename = intent.getStringExtra("com.selvilia.msror.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    if (intent.getBooleanExtra("com.selvilia.msror.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map with the current one and delete
                        // the permanent cache file for loadedFilename.
                        boolean mergeSuccess = false;
                        // This branch needs a loaded name other than the current one. If the
                        // loaded map for that name is not in the registry, nothing changes and no
                        // broadcast is sent.
                        if (loadedFilename != null && loadedFilename.length() > 0
                                && !loadedFilename.equals(currentFileName)) {
                            // We need to merge
                            AudioCacheMap newCache = getRegisteredCache(loadedFilename);
                            if (newCache != null) {
                                // Found it in memory
                                mergeSuccess = true;
                                // Assign the map and event function
                                newCache.deleteListener = mapListener;
                                newCache.statusListener = statusBroadcaster;
                                if (newCache != cacheMap && cacheMap != null) {
                                    // The working map's entries are merged into the loaded map,
                                    // which then becomes the working map under the current name.
                                    newCache.mergeFrom(cacheMap);
                                }
                                cacheMap = newCache;
                                registerCache(currentFileName, cacheMap);
                                // Now, delete the cache file by loadedFilename
                                java.io.File file = AudioCacheService.this.getFileStreamPath(loadedFilename);
                                final String finalPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete the file in the background so we don't stall the main thread
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    fileDeleter.execute(finalPath);
                                }
                                // Ensure that it never gets loaded again in the event something is downloaded later
                                markNotFound(AudioCacheService.this, loadedFilename);
                                // Finally, remove the cache from memory
                                if (_caches != null) {
                                    _caches.remove(loadedFilename);
                                }
                            }
                        }
                        // The merge makes the working map differ from its saved file, so it is
                        // stamped as changed before LOADED is sent.
                        if (mergeSuccess) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                    }
                    else if (loadedFilename.equals(currentFileName)) {
                        // We must find the map that was loaded and use that.
                        switchCache(loadedFilename, true);
                        // if we queued this loading while it was already being saved,
                        // don't do it again
                        if (loadedFilename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // The merged map counts as unsaved. For example, a load at 2000 after a
                        // save that started at 1500 makes isSaveNeeded true.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFilename);
                        // Cleared last, so a load of the same name can be started again only after
                        // this result has been applied.
                        loadingFileName = "";
                    }
                }
                return;
            }

            // A load was cancelled
            if ("com.selvilia.msror.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selvilia.msror.extra.FILENAME");
                // Only the load now running is reported; a cancel for any other name is dropped.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            // File not found
            if ("com.selvilia.msror.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.selvilia.msror.extra.FILENAME");
                // A missing file during a merge-and-delete only records the name as not found. No
                // error is broadcast and loadingFileName is left as it is.
                if (intent.getBooleanExtra("com.selvilia.msror.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            // Error
            if ("com.selvilia.msror.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selvilia.msror.extra.FILENAME");
                // If it's a merge and delete, just ignore the error
                if (!intent.getBooleanExtra("com.selvilia.msror.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

       /*
     * AudioCacheSaver Receiver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Applies saver results for the save now running and ignores the rest. Each outcome clears
         * savingFileName and then starts any queued load, so a load waiting on this save runs
         * after it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A save has completed
            if ("com.selvilia.msror.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // The cachemap has been saved.
                String savedFilename = intent.getStringExtra("com.selvilia.msror.extra.FILENAME");
                // A result for any other name is ignored. lastSaveTime is the time the save
                // started, which the saver echoes back, so a change made while it ran still counts
                // as unsaved. For example, a change at 1150 during a save that started at 1100 and
                // finished at 1200 gives isSaveNeeded() true.
                if (savedFilename != null && savedFilename.equals(savingFileName)) {

                    // A missing TIMESTAMP reads as 0, which leaves any recorded change still
                    // counting as unsaved.
                    lastSaveTime = intent.getLongExtra("com.selvilia.msror.extra.TIMESTAMP", 0);

                    // Broadcast to clients the map is saved
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.selvilia.msror.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.selvilia.msror.extra.FILENAME", savedFilename);
                    broadcaster.sendBroadcast(broadcast);

                    savingFileName = "";

                    // If we queued a load for while we were saving, go do it now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoader also clears queuedFileName; clearing it again here covers
                        // names that startLoader refused, such as one already loading.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            // A save was cancelled
            if ("com.selvilia.msror.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancel leaves lastSaveTime unchanged, so isSaveNeeded stays true and a later
                // saveIfChanged tries again.
                String filename = intent.getStringExtra("com.selvilia.msror.extra.FILENAME");

                // If it's us who started it, send a broadcast cancelled as well
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    // If we queued a load while we were saving, go do it now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            // Error
            if ("com.selvilia.msror.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // An error likewise leaves lastSaveTime unchanged and sends only a generic error
                // broadcast.
                String filename = intent.getStringExtra("com.selvilia.msror.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // This is our file and we can't save it, so send an error message!
                    broadcastError();

                    savingFileName = "";

                    // If we queued a load while we were saving, go do it now
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /*
     * AudioCacheUpdater Receiver
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results from the updater, which records downloads into cache files other than
         * the current one. Success autoplays and broadcasts DOWNLOADED. Success, cancel and error
         * all lower the count for a URI pending here, saving and leaving the foreground at zero.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cachemap was updated
            if ("com.selvilia.msror.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.selvilia.msror.extra.KEY");
                if (from != null && from.length() > 0) {
                    String path = intent.getStringExtra("com.selvilia.msror.extra.PATH");
                    // Attempt autoplay
                    if (intent.getBooleanExtra("com.selvilia.msror.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.selvilia.msror.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // This exception never happens unless you call cancel() on
                                // the PendingIntent
                            }
                        }
                    }
                    // if we started it or we were already waiting on it,
                    // decrement the download count and check if we can stop
                    // the service when all downloads are complete/canceled
                    if (isPending(from)) {
                        // Remove it from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Dismiss the service notification
                            stopForeground(true);
                        }
                    } else {
                        // Not pending here. Just notify of the change.
                        broadcastDownloaded(from, path);
                    }
                }
                return;
            } else if ("com.selvilia.msror.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.selvilia.msror.extra.KEY");
                if (from != null && from.length() > 0) {
                    // A cancel or error sends no broadcast of its own; only the pending
                    // bookkeeping changes.
                    if (isPending(from)) {
                        // Remove it from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Dismiss the service notification
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.selvilia.msror.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.selvilia.msror.extra.KEY");
                if (from != null && from.length() > 0) {
                    // The same bookkeeping applies to an error as to a cancel, so a failed update
                    // still lets the foreground notification end.
                    if (isPending(from)) {
                        // Remove it from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Dismiss the service notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
