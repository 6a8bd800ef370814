/*
 * Marks one URI as downloaded in a named cache and writes that cache to its file on the
 * IntentService worker thread, then broadcasts SAVED or ERROR with the request's extras.
 */
package com.quamebex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map registered
 * under that name, else the one in its file, gets the URI as downloaded and is written back.
 * Started with startForegroundService, like the saver.
 */
public class AudioCacheUpdater extends IntentService {
    static final String SET_DOWNLOADED = "com.quamebex.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String SAVED = "com.quamebex.AudioCacheUpdater.broadcast.SAVED";
    static final String ERROR = "com.quamebex.AudioCacheUpdater.broadcast.ERROR";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions are ignored, with no broadcast.
        if (intent == null || !SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String fromUri = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_KEY);
        File file = getFileStreamPath(fileName);
        String result = ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                int size = AudioCacheService.getDefaultCacheSize();
                // A map built here has no listeners, so the status change below notifies nobody; a
                // missing file starts an empty map.
                map = file.exists() ? AudioCacheMap.readFrom(file, size) : new AudioCacheMap(size, null);
            }
            // setStatus goes first because it creates the item for an unknown URI, while
            // setItemFlag only changes an existing one; in the other order a new URI would not be
            // flagged.
            map.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            map.setItemFlag(fromUri, true);
            // The whole map is written back, so the file keeps the other entries too, in recency
            // order with this URI last.
            map.writeTo(file);
            result = SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(result, intent));
        stopForeground(true);
    }
}
