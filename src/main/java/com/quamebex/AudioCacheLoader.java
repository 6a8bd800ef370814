/*
 * Runs as an IntentService: each request names a cache file, which is parsed on the worker thread
 * and handed to AudioCacheService, then one broadcast through LocalBroadcastManager reports
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.quamebex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it with AudioCacheService
 * under that name. Each broadcast carries the request's extras back, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    static final String LOADED = "com.quamebex.AudioCacheLoader.broadcast.LOADED";
    static final String FILE_NOT_FOUND = "com.quamebex.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ERROR = "com.quamebex.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
        File file = getFileStreamPath(fileName);
        // FILE_NOT_FOUND is the default, so a missing file sends that result without any read
        // attempt.
        String result = FILE_NOT_FOUND;
        if (file.exists()) {
            try {
                // The map is read with the default capacity, so a file holding more entries than
                // that keeps only the most recently used ones.
                AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize()));
                result = LOADED;
            } catch (IOException e) {
                e.printStackTrace();
                result = ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(result, intent));
    }
}
