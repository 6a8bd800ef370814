/*
 * Tests how AudioCacheService keeps its cache map in named files. They cover saving, skipping a
 * save when nothing changed, loading a selected file or failing on a missing one, merging and
 * deleting another file, holding a load back until a save ends, and recording a download in a file
 * that is no longer selected. Each test starts the service with a START intent and sends later
 * commands through the same controller. It then runs whichever helper service the command started
 * with Android.runStarted and waits for that helper's broadcast. The action and broadcast prefixes
 * come from AudioCacheServiceTest.
 */
package com.quamebex;

import static com.quamebex.AudioCacheServiceTest.ACTION;
import static com.quamebex.AudioCacheServiceTest.BROADCAST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Android.Broadcasts broadcasts;

    @Before
    public void setUp() {
        // The receiver is registered before the service is created, so no broadcast sent while it
        // starts is missed.
        broadcasts = new Android.Broadcasts(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "DOWNLOADED", BROADCAST + "ERROR",
                FileDownloader.DOWNLOADED, AudioCacheLoader.LOADED);
        // Start id 1 goes with the START intent; later commands pass higher ids to the same
        // controller.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        broadcasts.stop();
    }

    /**
     * Sends SAVE_CACHE to the running service. The service only starts AudioCacheSaver, and the
     * test must run it afterwards.
     */
    private void save(String fileName, boolean onlyIfChanged) {
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(AudioCacheService.AUDIO_CACHE_FILENAME, fileName)
                .putExtra(AudioCacheService.AUDIO_CACHE_ONLY_IF_CHANGED, onlyIfChanged)).startCommand(0, 2);
    }

    /**
     * Cache files are looked up by name in the app's private files folder, as the service writes
     * them there.
     */
    private static File file(String fileName) { return Android.app().getFileStreamPath(fileName); }

    @Test
    public void saveWritesTheCacheAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        service.setStatus("x", CacheStatus.DOWNLOADED);
        service.setItemFlag("x", true);
        save("save.cache", true);
        Thread.sleep(5);
        // Changed while the save runs, so the next one is needed.
        service.setStatus("y", CacheStatus.QUEUED);
        // The saver runs only now, after y was changed, but the check below looks only at x.
        Android.runStarted(AudioCacheSaver.class);
        assertEquals("save.cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME));
        // Reads the file back into a new map with the same capacity of 1024 that the tests build
        // maps with elsewhere.
        CacheItem saved = AudioCacheMap.readFrom(file("save.cache"), 1024).getItem("x");
        assertEquals(CacheStatus.DOWNLOADED, saved.status);
        assertTrue(saved.downloaded);

        // y changed after the first save was asked for, so this second save is still done. A third
        // one right after finds nothing changed and starts no saver.
        broadcasts.received.clear();
        save("save.cache", true);
        Android.runStarted(AudioCacheSaver.class);
        broadcasts.await(BROADCAST + "SAVED");
        save("save.cache", true);
        assertNull(shadowOf(Android.app()).getNextStartedService());
    }

    @Test
    public void aSelectedFileComesBackAsTheCurrentCacheAndAMissingOneIsAnError() throws Exception {
        service.setStatus("x", CacheStatus.DOWNLOADED);
        service.setItemFlag("x", true);
        service.setProgressAndStatus("y", 30, CacheStatus.CANCELLED);
        save("load.cache", false);
        Android.runStarted(AudioCacheSaver.class);
        broadcasts.await(BROADCAST + "SAVED");
        // The saved file is now the only record of x and y once this service is gone.
        controller.destroy();
        // A new process holds no maps.
        AudioCacheService.registerCache("load.cache", null);

        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        // Gets the new instance through its binder, the way a bound client would. The cast is
        // unchecked.
        AudioCacheService fresh = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // With true, selecting the name starts AudioCacheLoader, which the next line runs.
        fresh.selectFile("load.cache", true);
        Android.runStarted(AudioCacheLoader.class);
        assertEquals("load.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME));
        assertTrue(fresh.getItem("x").downloaded);
        assertEquals(CacheStatus.DOWNLOADED, fresh.getItem("x").status);
        assertEquals(30, fresh.getItem("y").progress);
        assertEquals(CacheStatus.CANCELLED, fresh.getItem("y").status);

        // A missing file ends in an ERROR broadcast, and x is no longer tracked, so the earlier
        // map does not stay current after the failed load.
        fresh.selectFile("none.cache", true);
        Android.runStarted(AudioCacheLoader.class);
        assertEquals("", broadcasts.await(BROADCAST + "ERROR").getStringExtra(AudioCacheService.AUDIO_CACHE_FILE));
        assertFalse(fresh.isTracked("x"));
    }

    @Test
    public void aMergedFileIsFoldedIntoTheCurrentCacheAndDeleted() throws Exception {
        // Builds the map to merge directly and writes it to disk, without going through the
        // service.
        AudioCacheMap other = new AudioCacheMap(1024, null);
        other.setStatus("m", CacheStatus.DOWNLOADED);
        other.writeTo(file("merge.cache"));
        // The name is put in the registry with an empty map, so selecting it with false uses that
        // map and does not load from a file.
        AudioCacheService.registerCache("current.cache", new AudioCacheMap(1024, null));
        service.selectFile("current.cache", false);
        service.setStatus("c", CacheStatus.READY);

        // The loader is built directly with merge-and-delete, so no start by the service is
        // needed.
        Robolectric.buildService(AudioCacheLoader.class, new Intent().putExtra(AudioCacheService.AUDIO_CACHE_FILENAME, "merge.cache")
                .putExtra(AudioCacheService.AUDIO_CACHE_MERGE_AND_DELETE, true)).create().startCommand(0, 1);
        assertEquals("merge.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME));
        assertTrue(service.isTracked("m"));
        assertTrue(service.isTracked("c"));
        // The merged file's map is not left in the registry, and the current map stays both
        // registered and the service's own.
        assertNull(AudioCacheService.getCache("merge.cache"));
        assertSame(AudioCacheService.getCache("current.cache"), service.cacheMap);
        // The file can still exist after LOADED is broadcast, so this waits up to about five
        // seconds, idling the looper between checks.
        for (int i = 0; i < 500 && file("merge.cache").exists(); i++) {
            Thread.sleep(10);
            Android.idle();
        }
        assertFalse(file("merge.cache").exists());
    }

    @Test
    public void aLoadAskedForDuringASaveStartsOnceTheSaveEnds() throws Exception {
        service.setStatus("x", CacheStatus.READY);
        save("busy.cache", false);
        Intent load = new Intent(AudioCacheService.AUDIO_CACHE_LOAD).putExtra(AudioCacheService.AUDIO_CACHE_FILENAME, "busy.cache");
        // The load is asked for while the save has not run yet. Only the saver is started, and the
        // load is held back.
        controller.withIntent(load).startCommand(0, 3);
        assertEquals(1, shadowOf(Android.app()).getAllStartedServices().size());
        Android.runStarted(AudioCacheSaver.class);
        broadcasts.await(BROADCAST + "SAVED");
        // Once SAVED has arrived, the held-back load has been started.
        Android.runStarted(AudioCacheLoader.class);
        // A finished load of a name that is not current may be asked for again.
        broadcasts.await(AudioCacheLoader.LOADED);
        // Start id 4; the same load intent starts a second loader.
        controller.withIntent(load).startCommand(0, 4);
        Android.runStarted(AudioCacheLoader.class);
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        HttpServer server = Android.serve(new String[][] {{"/a.mp3", "audio/mpeg", "track"}});
        String uri = Android.url(server, "/a.mp3");
        AudioCacheService.registerCache("first.cache", new AudioCacheMap(1024, null));
        service.selectFile("first.cache", false);
        // The download is queued while first.cache is selected, and then the selection moves to
        // second.cache before it runs.
        assertTrue(service.enqueueDownload(uri));
        AudioCacheService.registerCache("second.cache", new AudioCacheMap(1024, null));
        service.selectFile("second.cache", false);

        Android.runStarted(FileDownloader.class);
        // The downloader's own DOWNLOADED arrives, but the service sends none yet, because the
        // item belongs to a file that is no longer selected.
        broadcasts.await(FileDownloader.DOWNLOADED);
        assertNull(broadcasts.find(BROADCAST + "DOWNLOADED"));
        // AudioCacheUpdater writes the finished item into first.cache and only then sends the
        // service's DOWNLOADED broadcast.
        Android.runStarted(AudioCacheUpdater.class);
        assertEquals(uri, broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(AudioCacheService.AUDIO_CACHE_FROM_URI));
        server.stop(0);
        CacheItem recorded = AudioCacheMap.readFrom(file("first.cache"), 1024).getItem(uri);
        assertTrue(recorded.downloaded);
        assertEquals(CacheStatus.DOWNLOADED, recorded.status);
        // The current map for second.cache never learns the uri, and the service leaves the
        // foreground because no download remains.
        assertFalse(service.isTracked(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The last download has ended, so the selected cache file is saved.
        Android.runStarted(AudioCacheSaver.class);
        assertEquals("second.cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME));
    }
}
