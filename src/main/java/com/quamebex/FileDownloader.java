/*
 * Each request runs on the IntentService worker: DOWNLOADING is broadcast, the connection is
 * checked for a 2xx code and a permitted content type, the body is streamed into the part file
 * with a PROGRESS broadcast per chunk, and the part file is then renamed to TO_PATH. The stopped
 * flag, set from onDestroy on the main thread, is read between chunks. Every broadcast is made by
 * reply, so receivers get the request's own extras, such as the URI and path.
 */
package com.quamebex;

import android.app.IntentService;
import android.content.Intent;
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
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on the worker thread, and reports
 * each step with a broadcast that carries the request's extras back. The body goes to a ".part"
 * file beside TO_PATH first, so a failed or cancelled download leaves nothing at TO_PATH.
 */
public class FileDownloader extends IntentService {
    static final String DOWNLOADING = "com.quamebex.FileDownloader.broadcast.DOWNLOADING";
    static final String PROGRESS = "com.quamebex.FileDownloader.broadcast.PROGRESS";
    static final String DOWNLOADED = "com.quamebex.FileDownloader.broadcast.DOWNLOADED";
    static final String CANCELLED = "com.quamebex.FileDownloader.broadcast.CANCELLED";
    static final String ERROR = "com.quamebex.FileDownloader.broadcast.ERROR";

    /**
     * Set when the service is stopped, so a running download ends as cancelled.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // IntentService calls onDestroy when it is stopped; the worker may still be in the copy
        // loop, which ends at its next check.
        stopped = true;
        super.onDestroy();
    }

    /**
     * A broadcast of the given action that carries the request's extras back.
     */
    static Intent reply(String action, Intent request) {
        Intent i = new Intent(action);
        // An intent's categories are part of matching, so a receiver's filter must list
        // CATEGORY_DEFAULT to get these.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, so a reply carries every key the request
        // had.
        i.putExtras(request);
        return i;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String toPath = request.getStringExtra(AudioCacheService.AUDIO_CACHE_TO_PATH);
        // The part file sits beside the target, named as toPath plus ".part".
        File part = new File(toPath + ".part");
        // Sent before connecting, so receivers hear of the request even if the connection then
        // fails.
        broadcastManager.sendBroadcast(reply(DOWNLOADING, request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.AUDIO_CACHE_FROM_URI)).openConnection();
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; a code outside 200 to 299, such as 404, ends as
            // ERROR with the code and message.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            // A content type may carry parameters, as in "text/html; charset=utf-8".
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any ';' is compared, trimmed and lowercased: "Text/HTML;
            // charset=utf-8" becomes "text/html", so the refused list must hold lowercase types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength returns -1 when the length is unknown, and -1 is then sent as the
            // total.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                // stopped is checked before each read, so a stop takes effect after at most one
                // more chunk of up to 16384 bytes.
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One broadcast per chunk with the bytes so far: a 65536-byte body read in
                    // full buffers gives progress 16384, 32768, 49152 and 65536 against a total of
                    // 65536.
                    Intent progress = reply(PROGRESS, request);
                    progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                    broadcastManager.sendBroadcast(progress);
                }
            } finally {
                in.close();
                out.close();
            }
            // A stop during the loop leaves a partial part file, which is removed before CANCELLED
            // is sent.
            if (stopped) {
                part.delete();
                broadcastManager.sendBroadcast(reply(CANCELLED, request));
                return;
            }
            File to = new File(toPath);
            // Any old file at toPath is deleted first; if the rename then fails, the catch below
            // removes the part file too, so nothing is left at toPath.
            to.delete();
            if (!part.renameTo(to)) throw new IOException("Unable to write " + toPath);
            broadcastManager.sendBroadcast(reply(DOWNLOADED, request));
        } catch (IOException e) {
            part.delete();
            Intent error = reply(ERROR, request);
            // getMessage can be null, and toString then gives at least the exception's class name.
            error.putExtra(AudioCacheService.ERROR_MESSAGE, (e.getMessage() != null) ? e.getMessage() : e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            // Runs on every path, the cancelled return included.
            if (connection != null) connection.disconnect();
        }
    }
}
