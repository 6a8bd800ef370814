/*
 * Keeps one active AudioCacheMap for the cache file named by currentFileName, plus a static
 * registry of maps keyed by cache file name. Commands arrive as start intents. They start the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, whose local
 * broadcasts come back to four inner receivers. Those receivers update item status, the
 * pending-download set and the live-download counter, then send this service's own local
 * broadcasts. pendingSaveName, loadingName and pendingLoadName order saves and loads: a load asked
 * for during a save waits until the saver receiver sees that save end. Each status change stamps
 * lastRequestTime, and a completed save sets lastCompletionTime, which together decide whether
 * saveIfNeeded writes.
 */
package com.quamebex;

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

import com.quamebex.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that manages audio caching and persistence. Keeps AudioCacheMaps by cache file name and handles downloads, loading and saving.
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Static, so it outlives any one service instance. It is created lazily by registerCache and
     * stays null until the first registration. ConcurrentHashMap takes no null keys or values, so
     * registerCache rejects empty names and removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> storedCaches;

    /**
     * Name of the file the active cacheMap belongs to, with empty meaning none is selected. SAVE
     * and LOAD commands without a name fall back to it. Downloader broadcasts compare their
     * file-name extra with it to decide whether they belong to the active cache.
     */
    String currentFileName = "";

    /**
     * Name of the load in flight, so startLoader ignores a second request for the same name. It
     * has no initializer and stays null until onCreate sets it to empty; the loader receiver
     * clears it on loaded, cancelled, not-found and error results.
     */
    private String loadingName;
    /**
     * A load deferred because a save was running. The saver receiver starts it when that save is
     * saved, cancelled or fails.
     */
    private String pendingLoadName = "";
    /**
     * Non-empty while a save is in flight. startSaver drops a repeat request for the same name,
     * and startLoader defers while it is set.
     */
    private String pendingSaveName;

    // A save is needed when the cache changed after the last completed save was asked for.
    private long lastRequestTime, lastCompletionTime;
    /**
     * Used to update the download notification in place while progress broadcasts arrive.
     */
    private NotificationManager notificationManager;
    /**
     * Every broadcast here is process-local: the helpers send through it and the four receivers
     * are registered on it.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * URIs whose download was started or reported as downloading and has not yet finished. It is
     * created lazily and set back to null once emptied, which is why every reader checks it for
     * null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per foreground notification shown by startDownload and decremented on each
     * finished, cancelled or failed pending download. It is clamped at zero, and reaching zero
     * triggers a conditional save and leaves the foreground.
     */
    private int liveDownloads;

    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Built once and reused so that later setContentText and setProgress calls change the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREF_PREFIX_NOTFOUND = "notfound_";
    /**
     * A single optional listener that receives each status change after it has been broadcast.
     */
    private AudioCacheController.StatusListener externalListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the cache map gets its listener, because status changes broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the
        // channel id given to the builder in getNotificationBuilder, or the download notification
        // has no channel to post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }
        // The field initializer has already built a map, so this replaces it only when it was
        // nulled or is the EMPTY sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attaching statusBroadcaster makes every status change stamp lastRequestTime and be
        // broadcast.
        cacheMap.listener = statusBroadcaster;

        // Each receiver is created and registered once. Its filter lists the actions of one worker
        // service together with CATEGORY.
        if (downloaderReceiver == null) {
            IntentFilter f = new IntentFilter(DOWNLOADER_DOWNLOADED);
            f.addAction(DOWNLOADER_DOWNLOADING);
            f.addAction(DOWNLOADER_PROGRESS);
            f.addAction(DOWNLOADER_CANCELLED);
            f.addAction(DOWNLOADER_ERROR);
            f.addCategory(CATEGORY);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, f);
        }

        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter(SAVER_SAVED);
            f.addAction(SAVER_CANCELLED);
            f.addAction(SAVER_ERROR);
            f.addCategory(CATEGORY);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, f);
                // Starts as empty rather than null so later equals and length checks see no save
                // in flight.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter(LOADER_LOADED);
            f.addAction(LOADER_FILE_NOT_FOUND);
            f.addAction(LOADER_CANCELLED);
            f.addAction(LOADER_ERROR);
            f.addCategory(CATEGORY);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, f);
                // Starts as empty so startLoader's duplicate check and the loader receiver see no
                // load in flight.
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter f = new IntentFilter(UPDATER_SAVED);
            f.addAction(UPDATER_CANCELLED);
            f.addAction(UPDATER_ERROR);
            f.addCategory(CATEGORY);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, f);
        }
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent i) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(AUDIO_CACHE_START)) {}
        else if (action.equals(AUDIO_CACHE_SAVE)) {
            String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            // A missing or empty name falls back to currentFileName. If both are empty, startSaver
            // returns without saving.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save runs only when a status change happened after the
            // last completed save's timestamp.
            boolean checkNeeded = intent.getBooleanExtra(AUDIO_CACHE_ONLY_IF_CHANGED, false);
            if (!checkNeeded || isSaveNeeded()) {
                startSave(fileName);
            }
        }
        else if (action.equals(AUDIO_CACHE_LOAD)) {
            String name = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0) name = currentFileName;
            startLoader(name);
        }
        else if (action.equals(AUDIO_CACHE_SET)) {}
        else if (action.equals(AUDIO_CACHE_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AUDIO_CACHE_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AUDIO_CACHE_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AUDIO_CACHE_AUTOPLAY, false);
            // This pending intent is sent after a successful download when autoplay is true.
            PendingIntent pi = intent.getParcelableExtra(AUDIO_CACHE_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, pi);
        }
        else if (action.equals(AUDIO_CACHE_DELETE)) {
            String fromUri = intent.getStringExtra(AUDIO_CACHE_FROM_URI);
            // The boolean result is not used for start commands.
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the active map under currentFileName only when it changed. It runs when the
     * live-download count drops to zero and from onDestroy.
     */
    private void saveIfNeeded() {
        if (isSaveNeeded()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    void startSave(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Registers the map under the name in the static registry, where getCache returns it, and then
     * starts the saver.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0 || map == null) return;
        // A repeat request for the name already being saved is dropped. A different name replaces
        // pendingSaveName, and the saver receiver then ignores results for the earlier name.
        if (fileName.equals(pendingSaveName)) return;
        Intent s = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, map);
        s.putExtra(AUDIO_CACHE_FILENAME, fileName);
        // The request time travels with the save. When the saver receiver gets SAVED, it copies
        // the broadcast's EXTRA_TIMESTAMP into lastCompletionTime. Example: a change at 1000 and a
        // save asked for at 1500 record 1500, so no save is needed until the next change.
        s.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        pendingSaveName = fileName;
        // On API 26 and later, a service started this way must call startForeground within the
        // platform's time limit.
        ContextCompat.startForegroundService(this, s);
    }

    void startLoader(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        // A second load of the file already loading is ignored.
        if (fileName.equals(loadingName)) return;
        // A load asked for during a save waits for it; the saver receiver starts it afterwards.
        if (pendingSaveName != null && pendingSaveName.length() > 0) {
            pendingLoadName = fileName;
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra(AUDIO_CACHE_FILENAME, fileName);
        // Set before starting the loader so a repeat call while it runs is caught by the check
        // above.
        loadingName = fileName;
        startService(i);
        // Clears the deferred name when this call is the deferred load itself.
        if (fileName.equals(pendingLoadName)) pendingLoadName = "";
    }

    /**
     * Passing a null map removes the entry for that name, and empty names are ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0) return;
        if (storedCaches == null) storedCaches = new ConcurrentHashMap<>();
        if (storedCaches == null) return;
        if (map != null) storedCaches.put(fileName, map);
        else storedCaches.remove(fileName);
    }

    /**
     * Returns null for an empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() == 0 || storedCaches == null) return null;
        return storedCaches.get(fileName);
    }

    /**
     * With no stored map, a fresh empty map becomes active, is registered, and a load from file is
     * started. Otherwise the stored map takes this service's listeners and becomes active. When
     * autoMerge is set and it differs from the current map, it first absorbs the current map's
     * entries.
     */
    void selectFile(String fileName, boolean autoMerge) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.listener = statusBroadcaster;
            registerCache(fileName, cacheMap);
            // The loader's LOADED result for the current file calls back into selectFile. That
            // call finds the map registered just above.
            startLoader(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.listener = statusBroadcaster;
            if (autoMerge && cacheMap != null && map != cacheMap) map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // Set last. startLoader above uses the parameter, not this field.
        currentFileName = fileName;
    }

    /**
     * Strict comparison of millisecond timestamps. Example: a change at 1000 and a completed save
     * asked for at 1500 gives false. A later change at 1600 gives true.
     */
    private boolean isSaveNeeded() {
        return (lastRequestTime > lastCompletionTime);
    }

    private void markPending(String fromUri) {
        // Being a set, adding a URI that is already pending changes nothing.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when no download is pending.
     */
    boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * A plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean enqueueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Each call counts one live download. startForeground with the same id replaces the shown
     * notification, so concurrent downloads share one notification.
     */
    private void showForegroundNotification(Notification n) {
        liveDownloads++;
        startForeground(R.id.audio_download_notification, n);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing and alerting only once, so later progress updates do not sound again. The
            // channel id matches the one created in onCreate.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when its cached file exists, or once a
     * download has been started. It returns false when there is no active map, the URI is empty,
     * or the device is offline.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) return false;
        // When the map has the URI and its file exists, nothing is downloaded: the status becomes
        // READY and ALREADY_IN_CACHE is broadcast. If the file is missing, it is downloaded again.
        if (!overwrite && cacheMap.contains(fromUri)) {
            String f = cacheMap.getFilePath(fromUri);
            if (new File(f).exists()) {
                cacheMap.setStatus(fromUri, CacheStatus.READY);
                broadcastAlreadyCached(fromUri, f);
                return true;
            }
        }
        // Checked before the notification so no foreground state or count is added for a download
        // that cannot start.
        if (!NetworkUtils.isOnline()) return false;
        Notification n = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(n);
        // The status change stamps lastRequestTime through statusBroadcaster, so a later
        // conditional save will run.
        cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
        // Makes sure the cache folder exists before the downloader writes there; the result of
        // mkdirs is not checked.
        new File(cacheMap.getFolder()).mkdirs();
        String tempPath = cacheMap.generateTempPath(fromUri);
        cacheMap.setTempPath(fromUri, tempPath);

        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra(AUDIO_CACHE_FROM_URI, fromUri);
        // The downloader is given the item's final file path, while the temp path is kept in the
        // map.
        i.putExtra(AUDIO_CACHE_TO_PATH, cacheMap.getFilePath(fromUri));
        i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        i.putExtra(AUDIO_CACHE_AUTOPLAY, autoplay);
        // Records which cache file started the download. The receiver can then tell results for
        // the active cache from results for another one, even after the active cache changes.
        i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) i.putExtra(AUDIO_CACHE_AUTOPLAY_INTENT, autoplayIntent);
        i.putExtra(AUDIO_CACHE_OVERWRITE, overwrite);
        ArrayList<String> bad = new ArrayList<>();
        bad.add("text/html");
        i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, bad);
        startService(i);
        // Marked after starting. A second call for the same URI now returns true at the isPending
        // check and counts no second live download.
        markPending(fromUri);
        return true;
    }

    /**
     * Returns false when the URI is not tracked. Otherwise returns true, even if the delete later
     * fails.
     */
    public boolean deleteCachedFile(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0 || !cacheMap.contains(fromUri)) return false;
            // A tracked URI with an empty file path changes nothing, yet the method still returns
            // true.
            String f = cacheMap.getFilePath(fromUri);
            if (f != null && f.length() > 0) {
                if (new File(f).exists()) {
                    // Captured so the callback updates the map that was active when the delete
                    // started, even if cacheMap changes before the task finishes.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // On success the item's flag is cleared and its status goes back
                                // to READY before DELETED is broadcast.
                                map.setItemFlag(fromUri, false);
                                map.setStatus(fromUri, CacheStatus.READY);
                                broadcastDeleted(fromUri, f);
                            } else {
                                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, f));
                            }
                        }
                    });
                    // Deletes the file asynchronously, and the callback above receives the
                    // outcome.
                    t.execute(f);
                } else {
                    // When the file is already gone, only the flag and status are reset; no
                    // DELETED broadcast is sent.
                    cacheMap.setItemFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                }
            }
            return true;
    }

    /**
     * Given to every map this service creates or adopts. It turns the map's delete reports into
     * DELETED broadcasts or error broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Declared after deleteListener, so that field already holds its listener when this
     * initializer runs at construction, before onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * These delegates fall back to an empty string, CacheItem.empty(), false or a no-op once
     * onDestroy has set cacheMap to null.
     */
    public final String getCacheFolder() {
        return (cacheMap != null) ? cacheMap.getFolder() : "";
    }

    public final CacheItem getItem(String fromUri) {
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        return (cacheMap != null) ? cacheMap.isTracked(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return (cacheMap != null) ? cacheMap.contains(fromUri) : false;
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) cacheMap.setItemFlag(fromUri, flag);
    }

    public final void setProgress(String fromUri, int p) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, p);
    }

    public final void setStatus(String fromUri, CacheStatus s) {
        if (cacheMap != null) cacheMap.setStatus(fromUri, s);
    }

    public final void setProgressAndStatus(String fromUri, int p, CacheStatus s) {
        if (cacheMap != null) cacheMap.setProgressAndStatus(fromUri, p, s);
    }

    public final String getFilePath(String fromUri) {
        return (cacheMap != null) ? cacheMap.getFilePath(fromUri) : "";
    }

    public final String getTempPath(String fromUri) {
        return (cacheMap != null) ? cacheMap.getTempPath(fromUri) : "";
    }

    /**
     * Every status change stamps lastRequestTime, so isSaveNeeded stays true until a save asked
     * for after this moment completes. It then broadcasts the change and calls the external
     * listener.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheStatus status) {
            lastRequestTime = System.currentTimeMillis();
            broadcastStatusChange(status, fromUri);
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };
    @Override
    public void setStatusListener(StatusListener listener) {
        externalListener = listener;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results arriving after this point are not seen by
        // this instance, including the SAVED result of the save started below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Reset here so startSaver's same-name check cannot drop the final save started by
            // saveIfNeeded.
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set, because startSaver returns early for a null map.
        saveIfNeeded();

        // The map can stay in the static registry, so its listeners are detached to stop it
        // calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) { super.onTaskRemoved(intent); }

    @Override
    public void onLowMemory() { super.onLowMemory(); }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Actions understood by onStartCommand.
     */
    private static final String AUDIO_CACHE_START = "com.quamebex.AudioCache.action.START";
    private static final String AUDIO_CACHE_SAVE = "com.quamebex.AudioCache.action.SAVE_CACHE";
    static final String AUDIO_CACHE_LOAD = "com.quamebex.AudioCache.action.LOAD_CACHE";
    private static final String AUDIO_CACHE_SET = "com.quamebex.AudioCache.action.SET_ITEM";
    private static final String AUDIO_CACHE_DOWNLOAD = "com.quamebex.AudioCache.action.DOWNLOAD";
    private static final String AUDIO_CACHE_DELETE = "com.quamebex.AudioCache.action.DELETE";

    /**
     * Extras shared by start commands, the worker services and the outgoing broadcasts.
     */
    static final String AUDIO_CACHE_FROM_URI = "com.quamebex.extra.FROM_URI";
    static final String AUDIO_CACHE_TO_PATH = "com.quamebex.extra.TO_PATH";
    static final String AUDIO_CACHE_ONLY_IF_CHANGED = "com.quamebex.extra.ONLY_IF_CHANGED";
    static final String AUDIO_CACHE_FILENAME = "com.quamebex.extra.FILENAME";
    static final String AUDIO_CACHE_AUTOPLAY = "com.quamebex.extra.AUTOPLAY";
    static final String AUDIO_CACHE_AUTOPLAY_INTENT = "com.quamebex.extra.AUTOPLAY_INTENT";
    static final String AUDIO_CACHE_OVERWRITE = "com.quamebex.extra.OVERWRITE";
    static final String AUDIO_CACHE_KEY = "com.quamebex.extra.KEY";
    static final String AUDIO_CACHE_PATH = "com.quamebex.extra.PATH";

    /**
     * Extras given to the FileDownloader and read back from its broadcasts.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quamebex.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_ACCEPT_HEADER = "com.quamebex.extra.ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = "com.quamebex.extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quamebex.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.quamebex.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.quamebex.extra.TOTAL_BYTES";

    /**
     * Every outgoing broadcast adds this category, and every receiver filter includes it.
     */
    static final String CATEGORY = Intent.CATEGORY_DEFAULT;
    /**
     * Actions of this service's own outgoing broadcasts.
     */
    static final String STATUS = "com.quamebex.AudioCache.broadcast.STATUS_CHANGE";
    private static final String DOWNLOADED = "com.quamebex.AudioCache.broadcast.DOWNLOADED";
    private static final String DOWNLOADING = "com.quamebex.AudioCache.broadcast.DOWNLOADING";
    private static final String ALREADY_IN_CACHE = "com.quamebex.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String LOADED = "com.quamebex.AudioCache.broadcast.LOADED";
    private static final String SAVED = "com.quamebex.AudioCache.broadcast.SAVED";
    private static final String CANCELLED = "com.quamebex.AudioCache.broadcast.CANCELLED";
    private static final String DELETED = "com.quamebex.AudioCache.broadcast.DELETED";

    /**
     * Actions received from FileDownloader.
     */
    private static final String DOWNLOADER_DOWNLOADED = "com.quamebex.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.quamebex.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.quamebex.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.quamebex.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.quamebex.FileDownloader.broadcast.ERROR";

    /**
     * Actions received from AudioCacheSaver, matched only against pendingSaveName.
     */
    private static final String SAVER_SAVED = "com.quamebex.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.quamebex.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.quamebex.AudioCacheSaver.broadcast.ERROR";

    /**
     * Actions received from AudioCacheLoader.
     */
    private static final String LOADER_LOADED = "com.quamebex.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.quamebex.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.quamebex.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.quamebex.AudioCacheLoader.broadcast.ERROR";

    /**
     * Actions received from AudioCacheUpdater. UPDATER_SET_DOWNLOADED is the action used to start
     * it.
     */
    private static final String UPDATER_SAVED = "com.quamebex.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.quamebex.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.quamebex.AudioCacheUpdater.broadcast.ERROR";
    private static final String UPDATER_SET_DOWNLOADED = "com.quamebex.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * The status travels as the enum constant's name().
     */
    static final String CACHE_ITEM_STATUS = "com.quamebex.extra.STATUS";

    /**
     * Holds the URI in status broadcasts and the file or message in error broadcasts.
     */
    public static final String AUDIO_CACHE_FILE = "com.quamebex.extra.FILE";
    /**
     * Marks a load whose result is merged into the current cache, after which its file is deleted.
     */
    public static final String AUDIO_CACHE_MERGE_AND_DELETE = "com.quamebex.extra.MERGE_AND_DELETE";

    private static final String ACTIVITY_ERROR = "com.quamebex.AudioCache.broadcast.ERROR";

    static final String ERROR_MESSAGE = "com.quamebex.extra.ERROR_MESSAGE";

    // Receives broadcasts from FileDownloader and forwards/handles them.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the extra is missing, so such broadcasts rely on the active map tracking
            // the URI.
            boolean isCurrentCache = (fileName != null && fileName.equals(currentFileName));

            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(AUDIO_CACHE_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.isTracked(fromUri))) {
                    String filePath = intent.getStringExtra(AUDIO_CACHE_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    // Also marks URIs this instance did not start, such as a download for another
                    // cache that the active map tracks; liveDownloads is not incremented here.
                    markPending(fromUri);
                    broadcastDownloading(fromUri, filePath);
                }
            }

            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(AUDIO_CACHE_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isTracked(fromUri)) {
                        String path = intent.getStringExtra(AUDIO_CACHE_TO_PATH);
                        // The flag is set before the DOWNLOADED status so that listeners reacting
                        // to the status see a completed item.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(AUDIO_CACHE_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra(AUDIO_CACHE_AUTOPLAY_INTENT);
                            if (pi != null) {
                                // A pending intent cancelled by its creator is skipped silently.
                                try { pi.send(); } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // Read before the URI is removed from the set. A download for the active
                        // cache counts as pending even if this instance never marked it.
                        boolean wasPending = isPending(fromUri) || isCurrentCache;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        if (wasPending) {
                            // Example: one pending download leaves the counter at 0, so the cache
                            // is saved if it changed and stopForeground(true) removes the
                            // notification.
                            liveDownloads--;
                            if (liveDownloads <= 0) {
                                liveDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs for URIs the active map tracks, so a download for another cache is
                    // recorded both here and by the updater.
                    if (!isCurrentCache) {
                        // The download belongs to another stored cache; let the updater record it there.
                        String filePath = intent.getStringExtra(AUDIO_CACHE_TO_PATH);
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent(UPDATER_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all downloader extras, so the updater receives the
                                // autoplay flag and intent as well.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            updaterIntent.putExtra(AUDIO_CACHE_KEY, fromUri);
                            updaterIntent.putExtra(AUDIO_CACHE_PATH, filePath);
                            // Started as a foreground service, which must call startForeground on
                            // API 26 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if (DOWNLOADER_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(AUDIO_CACHE_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.isTracked(fromUri))) {
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(AUDIO_CACHE_TO_PATH);
                    String fileNameText = "";
                    if (path != null) {
                        // Takes the text after the last slash or backslash. Example: "/x/y/a.mp3"
                        // shows "a.mp3", and a path with neither separator is shown whole.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) slash = path.lastIndexOf('\\');
                        if (slash >= 0) fileNameText = path.substring(slash + 1);
                            else fileNameText = path;
                    }
                    // Byte counts are cast to int for setProgress. Notifying with the same id
                    // updates the foreground notification in place.
                    Notification n = getNotificationBuilder().setContentText(fileNameText).setProgress((int) totalBytes, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }

            if (DOWNLOADER_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(AUDIO_CACHE_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
                    // As for a finished download, the active cache's own downloads count as
                    // pending even when they are not in the set.
                    boolean pending = isCurrentCache || isPending(fromUri);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        liveDownloads--;
                        if (liveDownloads <= 0) {
                            liveDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }

            if (DOWNLOADER_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(AUDIO_CACHE_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
                    // An error message from the downloader is forwarded; otherwise a generic error
                    // with an empty file is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean pending = isCurrentCache || isPending(fromUri);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        liveDownloads--;
                        if (liveDownloads <= 0) {
                            liveDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Receives broadcasts from AudioCacheSaver and keeps the service state in sync.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // The timestamp defaults to 0 when missing. Then any change stamped after 0
                    // makes a save needed again.
                    lastCompletionTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    broadcastSaved(fileName);
                    // Cleared before the deferred load starts, because startLoader defers again
                    // while pendingSaveName is set.
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            if (SAVER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // lastCompletionTime is not updated on cancel or error, so a changed cache
                    // still counts as needing a save.
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            if (SAVER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    // Receives broadcasts from AudioCacheLoader and updates in-memory cache/state.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeOnly = intent.getBooleanExtra(AUDIO_CACHE_MERGE_AND_DELETE, false);
                    if (mergeOnly) {
                        // Merge the loaded cache into the current one, then delete its file.
                        boolean merged = false;
                        // Merging applies only to a file other than the current one, and only when
                        // the loader left a map registered under that name. Otherwise nothing
                        // happens and no LOADED broadcast is sent.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap stored = getCache(fileName);
                            if (stored != null) {
                                if (stored != null) {
                                    stored.deleteListener = deleteListener;
                                    stored.listener = statusBroadcaster;
                                    // The stored map absorbs the current map's entries, becomes
                                    // the active map, and is registered under the current file
                                    // name.
                                    if (stored != cacheMap && cacheMap != null) stored.mergeFrom(cacheMap);
                                    cacheMap = stored;
                                    registerCache(currentFileName, cacheMap);
                                }

                                // The old cache file is looked up in the app's private files
                                // directory and deleted asynchronously; the outcome is ignored.
                                File oldFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {}
                                    });
                                    t.execute(oldPath);
                                }
                                // Records in preferences that this file should be treated as not
                                // found.
                                markNotFound(AudioCacheService.this, fileName);
                                // Only the old name's registry entry goes; the merged map stays
                                // registered under currentFileName.
                                if (fileName != null && fileName.length() > 0 && storedCaches != null) storedCaches.remove(fileName);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamped so the next conditional save writes the merged result.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        // Returns without clearing loadingName.
                        return;
                    }

                    if (fileName.equals(currentFileName)) {
                        // The registered map becomes active. When it differs from the one active
                        // before, it first absorbs that map's entries.
                        selectFile(fileName, true);
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingName = "";
                    } else if (fileName.equals(loadingName)) loadingName = "";
                }
            }

            if (LOADER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
                if (fileName != null && fileName.equals(loadingName)) {
                    broadcastCancelled(fileName);
                    loadingName = "";
                }
            }

            if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
                boolean mergeOnly = intent.getBooleanExtra(AUDIO_CACHE_MERGE_AND_DELETE, false);
                // A merge-only load whose file is missing is recorded as not found without an
                // error broadcast or a loadingName change.
                if (mergeOnly) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }

            if (LOADER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
                boolean mergeOnly = intent.getBooleanExtra(AUDIO_CACHE_MERGE_AND_DELETE, false);
                // Errors from merge-only loads are ignored.
                if (!mergeOnly) {
                    if (fileName != null && fileName.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    // Receives broadcasts from AudioCacheUpdater about downloads recorded in other stored caches.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_SAVED.equals(action)) {
                String fromUri = intent.getStringExtra(AUDIO_CACHE_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra(AUDIO_CACHE_PATH);
                    boolean autoplay = intent.getBooleanExtra(AUDIO_CACHE_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra(AUDIO_CACHE_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try { pi.send(); } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // DOWNLOADED is broadcast either way. Only a URI pending in this instance also
                    // lowers the live count and may trigger the save and leave the foreground.
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, filePath);
                        liveDownloads--;
                        if (liveDownloads <= 0) {
                            liveDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            }

            if (UPDATER_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(AUDIO_CACHE_KEY);
                // Cancel and error results matter only for a pending URI, and neither sends a
                // broadcast of its own.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    liveDownloads--;
                    if (liveDownloads <= 0) {
                        liveDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
            if (UPDATER_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(AUDIO_CACHE_KEY);
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    liveDownloads--;
                    if (liveDownloads <= 0) {
                        liveDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() { return 1024; }

    // Broadcast helpers
    public void broadcastStatusChange(CacheStatus status, String fromUri) {
        Intent intent = new Intent();
        intent.setAction(STATUS);
        intent.addCategory(CATEGORY);
        intent.putExtra(CACHE_ITEM_STATUS, status.name());
        intent.putExtra(AUDIO_CACHE_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(CATEGORY);
        intent.putExtra(AUDIO_CACHE_FROM_URI, fromUri);
        intent.putExtra(AUDIO_CACHE_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING);
        intent.addCategory(CATEGORY);
        intent.putExtra(AUDIO_CACHE_FROM_URI, fromUri);
        intent.putExtra(AUDIO_CACHE_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the file exists and no download is needed.
     */
    private void broadcastAlreadyCached(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE);
        intent.addCategory(CATEGORY);
        intent.putExtra(AUDIO_CACHE_FROM_URI, fromUri);
        intent.putExtra(AUDIO_CACHE_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(CATEGORY);
        intent.putExtra(AUDIO_CACHE_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(SAVED);
        intent.addCategory(CATEGORY);
        intent.putExtra(AUDIO_CACHE_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(CATEGORY);
        intent.putExtra(AUDIO_CACHE_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(DELETED);
        intent.addCategory(CATEGORY);
        intent.putExtra(AUDIO_CACHE_FROM_URI, fromUri);
        intent.putExtra(AUDIO_CACHE_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty file value and no message extra.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTIVITY_ERROR);
        intent.addCategory(CATEGORY);
        intent.putExtra(AUDIO_CACHE_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The argument goes under AUDIO_CACHE_FILE. The downloader error path passes the downloader's
     * error message here.
     */
    void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTIVITY_ERROR);
        intent.addCategory(CATEGORY);
        intent.putExtra(AUDIO_CACHE_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message under ERROR_MESSAGE and the URI under AUDIO_CACHE_FILE.
     */
    void broadcastErrorFor(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTIVITY_ERROR);
        intent.addCategory(CATEGORY);
        intent.putExtra(ERROR_MESSAGE, errorMessage);
        intent.putExtra(AUDIO_CACHE_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Stores true under "notfound_" plus the file name. apply() writes to disk asynchronously, and
     * empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p == null) return;
        SharedPreferences.Editor e = p.edit();
        if (e == null) return;
        e.putBoolean(PREF_PREFIX_NOTFOUND + fileName, true);
        e.apply();
    }
}
