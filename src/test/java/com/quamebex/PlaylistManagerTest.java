/*
 * Drives the PlaylistManager service with started intents and checks the broadcasts it sends, the
 * static current playlist and the stored status for expanding, saving, loading and cancelling.
 * Each request builds and starts a new service instance through run, and results are read back by
 * waiting on broadcasts captured in the Android.Broadcasts listener. The current playlist is
 * static state shared with AudioService, so setUp installs a known playlist before every test and
 * tests clear it to force the error or file-loading paths. Broadcasts pile up across requests, so
 * tests clear the received list before a request whose outcome must not be confused with an
 * earlier one.
 */
package com.quamebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.quamebex.Audioplayer_1585061068_93c51b9beb.PlaylistManager.";
    /**
     * Extra keys use this shorter prefix, not PREFIX, while actions and broadcast names are built
     * on PREFIX.
     */
    private static final String EXTRA = "com.quamebex.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private Android.Broadcasts broadcasts;

    @Before
    public void setUp() {
        // Listens for all five result broadcasts for the whole test and is stopped in tearDown.
        broadcasts = new Android.Broadcasts(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "Evening");
        builder.author = "Ann";
        builder.coverImage = "cover.png";
        PlaylistManager.setCurrentPlaylist(builder.build());
    }

    @After
    public void tearDown() {
        broadcasts.stop();
    }

    private static ServiceController<PlaylistManager> run(Intent intent) {
        // Flags 0 and start id 1, the same as a first start of the service.
        return Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    private static Intent request(String action, String fileName) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    private static Intent expand() {
        // Framework string arrays stand in for the track data; files and descriptions share one
        // array and titles and track types share the other, so checks can compare against them
        // directly.
        return request("EXPAND", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes);
    }

    private static PlaylistStatus status() {
        return PlaylistManager.readStatus(Android.app());
    }

    private String notLoadedStatus(Intent load) throws Exception {
        broadcasts.received.clear();
        run(load);
        return broadcasts.await(NOT_LOADED).getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandingRebuildsTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception {
        run(expand());
        assertEquals("p1", broadcasts.await(EXPANDED).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals("list.json", broadcasts.await(SAVED).getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // Expansion installs the same instance in AudioService, not a copy.
        assertSame(expanded, AudioService.playlist);
        String[] files = Android.app().getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] types = Android.app().getResources().getStringArray(android.R.array.postalAddressTypes);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(types[1], expanded.tracks.get(1).type);
        // Title, author and cover are kept from the setUp playlist, while the tracks come from the
        // arrays.
        assertEquals("Evening", expanded.title);
        assertEquals("Ann", expanded.author);
        assertEquals("cover.png", expanded.coverImage);
        assertEquals(PlaylistStatus.SAVED, status());

        // With no current playlist there is nothing to expand, so only ERROR is broadcast.
        PlaylistManager.setCurrentPlaylist(null);
        run(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), broadcasts.await(ERROR).getStringExtra(PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void aSavedPlaylistLoadsBackWhileFreshAndOtherwiseSaysWhyNot() throws Exception {
        run(expand());
        broadcasts.await(SAVED);
        // Clearing the current playlist makes the later load prove it was read back from
        // list.json.
        PlaylistManager.setCurrentPlaylist(null);

        run(PlaylistManager.createLoadIntent(Android.app(), "list.json"));
        assertEquals("p1", broadcasts.await(LOADED).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Ann", loaded.author);
        // The builder in setUp never set a category, so it stays null after the round trip.
        assertNull(loaded.category);
        assertEquals(Android.app().getResources().getStringArray(android.R.array.postalAddressTypes)[2], loaded.tracks.get(2).title);
        assertEquals(PlaylistStatus.FRESH, status());

        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age given next, so the
        // load is refused as STALE.
        Thread.sleep(5);
        assertEquals("STALE", notLoadedStatus(request("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("NOT_FOUND", notLoadedStatus(request("LOAD", "nothing.json")));
        // An empty file name fails as an error rather than as a NOT_LOADED answer.
        run(request("LOAD", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts.await(ERROR).getStringExtra(PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void saveNeedsAPlaylistAndAName() throws Exception {
        // The SAVE request works on the playlist from setUp, with no expansion first.
        run(request("SAVE", "one.json"));
        assertEquals("one.json", broadcasts.await(SAVED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(Android.app().getFileStreamPath("one.json").exists());
        run(request("SAVE", ""));
        assertEquals("ERROR_SAVING", broadcasts.await(ERROR).getStringExtra(PlaylistManager.EXTRA_STATUS));
        // Cleared so the next wait sees the error from the missing playlist, not the one from the
        // empty name.
        broadcasts.received.clear();
        PlaylistManager.setCurrentPlaylist(null);
        run(request("SAVE", "two.json"));
        assertEquals("ERROR_SAVING", broadcasts.await(ERROR).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertFalse(Android.app().getFileStreamPath("two.json").exists());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsTheLoadOrExpansionOfThatManager() throws Exception {
        Intent[] requests = {request("LOAD", "list.json"), expand()};
        String[] statuses = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        for (int i = 0; i < requests.length; i++) {
            broadcasts.received.clear();
            // One service instance receives CANCEL as start id 1 and then the load or expansion as
            // start id 2, and that work is reported as cancelled.
            run(request("CANCEL", null)).withIntent(requests[i]).startCommand(0, 2);
            assertEquals(statuses[i], broadcasts.await(ERROR).getStringExtra(PlaylistManager.EXTRA_STATUS));
        }
        Thread.sleep(50);
        Android.idle();
        // After waiting, only the cancelled-expansion error has arrived since the last clear, so
        // the cancelled work sent no later result.
        assertEquals(1, broadcasts.received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertFalse(PlaylistManager.isLoadingOrExpanding(Android.app()));
    }
}
