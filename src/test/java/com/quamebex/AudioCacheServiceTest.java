/*
 * Tests AudioCacheService's downloads and per-uri item state. These include binding and status
 * listeners, queued downloads with progress notifications and autoplay, skipping files already
 * cached, refusing while offline, errors for missing pages and refused content types, deleting
 * cached files, and evicting the least recently used entry. Each test gets a started service, a
 * receiver for the service's broadcasts, and a local server with two audio files and one HTML
 * page, all torn down afterwards. A download is requested by intent or by enqueueDownload, run by
 * calling runStarted on the started FileDownloader, and checked through broadcasts, the item's
 * state and the files on disk.
 */
package com.quamebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.service.notification.StatusBarNotification;

import com.quamebex.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined with action and broadcast names; AudioCacheFilesTest imports both.
     */
    static final String ACTION = "com.quamebex.AudioCache.action.";
    static final String BROADCAST = "com.quamebex.AudioCache.broadcast.";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Android.Broadcasts broadcasts;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        broadcasts = new Android.Broadcasts(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR");
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        service = controller.get();
        // Each row is {path, content type, body}. "first track" is 11 bytes, which the progress
        // checks rely on.
        server = Android.serve(new String[][] {
                {"/a.mp3", "audio/mpeg", "first track"}, {"/b.mp3", "audio/mpeg", "second"}, {"/page", "text/html; charset=utf-8", "<p>"}});
    }

    @After
    public void tearDown() {
        controller.destroy();
        broadcasts.stop();
        server.stop(0);
    }

    private void download(String uri) {
        controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(AudioCacheService.AUDIO_CACHE_FROM_URI, uri)).startCommand(0, 2);
    }

    /**
     * Leaves the map and the disk as a finished download would: the item is downloaded and
     * flagged, and the text is in its file. mkdirs is there because the cache folder may not exist
     * yet.
     */
    private void cacheFile(String uri, String text) throws Exception {
        service.setStatus(uri, CacheStatus.DOWNLOADED);
        service.setItemFlag(uri, true);
        new File(service.getCacheFolder()).mkdirs();
        FileOutputStream out = new FileOutputStream(service.getFilePath(uri));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void startedServiceHandsItselfToABoundCallerWhoseListenerHearsChanges() throws Exception {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(Android.app(), AudioCacheService.class));
        assertSame(service, binder.getService());
        final List<String> heard = new ArrayList<>();
        // The listener is called in the setStatus call itself, so heard is checked with no idling,
        // while the broadcast has to be awaited.
        binder.getService().setStatusListener(new AudioCacheController.StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheStatus status) { heard.add(fromUri + " " + status); }
        });
        binder.getService().setStatus("song", CacheStatus.QUEUED);
        assertEquals("[song QUEUED]", heard.toString());
        Intent change = broadcasts.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("song", change.getStringExtra(AudioCacheService.AUDIO_CACHE_FILE));
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.CACHE_ITEM_STATUS));
        // Binding and setting a listener leave the started service running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void downloadsFetchTheFilesShowProgressPlayAndLeaveTheForegroundAfterTheLast() throws Exception {
        String a = Android.url(server, "/a.mp3");
        String b = Android.url(server, "/b.mp3");
        PendingIntent play = PendingIntent.getBroadcast(Android.app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(AudioCacheService.AUDIO_CACHE_FROM_URI, a)
                .putExtra(AudioCacheService.AUDIO_CACHE_AUTOPLAY, true).putExtra(AudioCacheService.AUDIO_CACHE_AUTOPLAY_INTENT, play)).startCommand(0, 2);
        // b is queued behind a, and each runStarted below runs one download.
        assertTrue(service.enqueueDownload(b));
        assertEquals(CacheStatus.QUEUED, service.getItem(a).status);
        // The temporary path is the final path plus ".tmp".
        assertEquals(service.getFilePath(a) + ".tmp", service.getTempPath(a));

        Android.runStarted(FileDownloader.class);
        assertEquals(a, broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(AudioCacheService.AUDIO_CACHE_FROM_URI));
        // DOWNLOADING came before DOWNLOADED, so find sees it without waiting.
        assertEquals(a, broadcasts.find(BROADCAST + "DOWNLOADING").getStringExtra(AudioCacheService.AUDIO_CACHE_FROM_URI));
        assertTrue(service.getItem(a).downloaded);
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(a).status);
        assertEquals("first track", new String(Files.readAllBytes(new File(service.getFilePath(a)).toPath()), "UTF-8"));
        assertEquals("play", shadowOf(Android.app()).getBroadcastIntents().get(0).getAction());
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification shown = shadowOf(nm).getActiveNotifications()[0];
        assertEquals(R.id.audio_download_notification, shown.getId());
        // Progress and maximum are both 11, the byte length of "first track", so the notification
        // ends full.
        assertEquals(11, shown.getNotification().extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(11, shown.getNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // b is still queued, so the service stays in the foreground until that one ends too.
        assertFalse(shadowOf(service).isForegroundStopped());

        broadcasts.received.clear();
        Android.runStarted(FileDownloader.class);
        assertEquals(b, broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(AudioCacheService.AUDIO_CACHE_FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedFileIsNotFetchedAgainButAMissingOneIs() throws Exception {
        String a = Android.url(server, "/a.mp3");
        cacheFile(a, "kept");
        download(a);
        // A uri that is both flagged and present on disk goes back to READY with ALREADY_IN_CACHE,
        // and no downloader or foreground notification is started.
        assertEquals(CacheStatus.READY, service.getItem(a).status);
        assertEquals(service.getFilePath(a), broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(AudioCacheService.AUDIO_CACHE_TO_PATH));
        assertNull(shadowOf(Android.app()).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // The flag alone is not enough: once the file is gone, enqueueDownload queues the uri
        // again.
        new File(service.getFilePath(a)).delete();
        assertTrue(service.enqueueDownload(a));
        assertEquals(CacheStatus.QUEUED, service.getItem(a).status);
        Android.runStarted(FileDownloader.class);
        broadcasts.await(BROADCAST + "DOWNLOADED");
    }

    @Test
    public void offlineDownloadIsRefusedAndLeavesTheStatus() {
        String a = Android.url(server, "/a.mp3");
        service.setStatus(a, CacheStatus.CANCELLED);
        ConnectivityManager cm = (ConnectivityManager) Android.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the service counts as offline. enqueueDownload returns false
        // without touching the status or starting a downloader.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(service.enqueueDownload(a));
        assertEquals(CacheStatus.CANCELLED, service.getItem(a).status);
        assertNull(shadowOf(Android.app()).getNextStartedService());
    }

    @Test
    public void missingPagesAndRefusedTypesEndInAnError() throws Exception {
        String[] uris = {Android.url(server, "/gone.mp3"), Android.url(server, "/page")};
        // Each message matches the uri at the same index; startsWith allows more text after the
        // reason.
        String[] messages = {"HTTP 404", "Unacceptable content type text/html"};
        for (int i = 0; i < uris.length; i++) {
            broadcasts.received.clear();
            download(uris[i]);
            Android.runStarted(FileDownloader.class);
            String message = broadcasts.await(BROADCAST + "ERROR").getStringExtra(AudioCacheService.AUDIO_CACHE_FILE);
            assertTrue(message, message.startsWith(messages[i]));
            assertEquals(CacheStatus.ERROR, service.getItem(uris[i]).status);
            // A failed download leaves the status ERROR and no file at the item's path.
            assertFalse(new File(service.getFilePath(uris[i])).exists());
            assertFalse(new File(service.getFilePath(uris[i]) + ".part").exists());
        }
        // After both failures no download remains, so the foreground is left.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrNamesTheOneItCouldNotDelete() throws Exception {
        // A folder that holds a file can't be deleted as a file.
        service.setStatus("b", CacheStatus.DOWNLOADED);
        File stuck = new File(service.getFilePath("b"));
        new File(stuck, "inside").mkdirs();
        // A tracked uri returns true even when its file can't be removed. The failure is reported
        // only by the ERROR broadcast with the path, and the status stays DOWNLOADED.
        assertTrue(service.deleteCachedFile("b"));
        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertEquals("Unable to delete the file " + stuck.getPath(), error.getStringExtra(AudioCacheService.ERROR_MESSAGE));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem("b").status);
        assertFalse(service.deleteCachedFile("untracked"));

        cacheFile("a", "kept");
        File file = new File(service.getFilePath("a"));
        // Holds the map itself, as the service is destroyed before the delete is checked.
        AudioCacheMap map = service.cacheMap;
        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(AudioCacheService.AUDIO_CACHE_FROM_URI, "a")).startCommand(0, 2);
        // The delete may end after the service is gone.
        controller.destroy();
        assertEquals("a", broadcasts.await(BROADCAST + "DELETED").getStringExtra(AudioCacheService.AUDIO_CACHE_FROM_URI));
        assertFalse(file.exists());
        // Once deleted, the item stays tracked but is not downloaded and is back to READY.
        assertFalse(map.getItem("a").downloaded);
        assertEquals(CacheStatus.READY, map.getItem("a").status);
    }

    @Test
    public void itemStateIsKeptPerUriAndEachStatusChangeIsBroadcast() throws Exception {
        assertFalse(service.isTracked("a"));
        // An untracked uri reads as READY, and setProgress alone does not make it cached.
        assertEquals(CacheStatus.READY, service.getItem("a").status);
        service.setProgress("a", 10);
        assertFalse(service.isCached("a"));

        service.setProgressAndStatus("a", 40, CacheStatus.DOWNLOADING);
        service.setProgress("a", 70);
        service.setItemFlag("a", true);
        assertTrue(service.isTracked("a"));
        assertTrue(service.isCached("a"));
        CacheItem item = service.getItem("a");
        assertEquals(70, item.progress);
        assertTrue(item.downloaded);
        // Each uri maps to its own file name inside the cache folder.
        assertEquals(new File(service.getCacheFolder(), new File(service.getFilePath("a")).getName()).getPath(), service.getFilePath("a"));
        assertFalse(service.getFilePath("a").equals(service.getFilePath("b")));
        Android.idle();
        // Among all the broadcasts recorded here, only one arrives: the status change from
        // setProgressAndStatus. setProgress and setItemFlag send none.
        assertEquals(1, broadcasts.received.size());
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedEntryIsDroppedWithItsFile() throws Exception {
        cacheFile("first", "old");
        cacheFile("second", "kept");
        // Two cached files plus 1022 entries make 1024. Reading first makes second the least
        // recently used, so the next new entry evicts second, deletes its file and broadcasts
        // DELETED.
        for (int i = 0; i < 1022; i++) service.setStatus("u" + i, CacheStatus.READY);
        service.getItem("first");
        service.setStatus("one too many", CacheStatus.QUEUED);
        assertTrue(service.isTracked("first"));
        assertFalse(service.isTracked("second"));
        assertEquals("second", broadcasts.await(BROADCAST + "DELETED").getStringExtra(AudioCacheService.AUDIO_CACHE_FROM_URI));
        assertFalse(new File(service.getFilePath("second")).exists());
    }
}
