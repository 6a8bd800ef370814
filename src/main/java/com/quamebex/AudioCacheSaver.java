/*
 * Persists a registered cache map on the IntentService worker thread: the file name in the request
 * selects both the map from AudioCacheService and the target file, and one broadcast reports
 * SAVED, CANCELLED or ERROR with the request's extras.
 */
package com.quamebex;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. It is started
 * with startForegroundService, so it enters the foreground as each request arrives and leaves it
 * once the request is done.
 */
public class AudioCacheSaver extends IntentService {
    static final String SAVED = "com.quamebex.AudioCacheSaver.broadcast.SAVED";
    static final String CANCELLED = "com.quamebex.AudioCacheSaver.broadcast.CANCELLED";
    static final String ERROR = "com.quamebex.AudioCacheSaver.broadcast.ERROR";
    /**
     * Distinct from the updater's id 3, so the two services show separate notifications.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set when the service is stopped, so a request not yet written ends as cancelled.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the saver and the updater, on the channel AudioCacheService
     * creates.
     */
    static Notification workNotification(Context context) {
        // setShowWhen(false) hides the time next to the title.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for every request before it is queued, since a service started
        // with startForegroundService must call startForeground soon after it starts.
        startForeground(NOTIFICATION_ID, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR is the default, covering both a missing map and a failed write.
        String result = ERROR;
        // A stop that comes after the write starts does not interrupt it; only requests that reach
        // this check after onDestroy are cancelled.
        if (stopped) {
            result = CANCELLED;
        } else if (map != null) {
            try {
                map.writeTo(getFileStreamPath(fileName));
                result = SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(result, intent));
        // true also removes the notification.
        stopForeground(true);
    }
}
