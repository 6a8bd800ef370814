/*
 * Requests arrive as intents: onStartCommand acts on a cancel at once on the main thread, and
 * every intent is then queued for onHandleIntent, which dispatches on the action to load a file
 * through loadPlaylist, build an expanded playlist from string-array resources, or write the
 * current playlist through savePlaylist. The static currentPlaylist links them: a load sets it, an
 * expand reads and replaces it, and a save writes it out. Each step calls setStatus before its
 * broadcast, and the loader and builder fields let onStartCommand and onDestroy cancel the job
 * running on the worker.
 */
package com.quamebex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast. The status is also written to shared preferences so the
 * static helpers below can read it without an instance.
 */
public class PlaylistManager extends IntentService {

    /**
     * All action strings are built from this prefix, and receivers must use the same strings to
     * match; getActionPrefix lets them build those names.
     */
    private static final String ACTION_PREFIX = "com.quamebex.Audioplayer_1585061068_93c51b9beb.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String actionLoad = ACTION_PREFIX + "action.LOAD";
    private static final String actionExpand = ACTION_PREFIX + "action.EXPAND";
    private static final String actionSave = ACTION_PREFIX + "action.SAVE";
    private static final String actionCancel = ACTION_PREFIX + "action.CANCEL";
    private static final String actionPlaylistLoaded = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String actionPlaylistExpanded = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String actionPlaylistSaved = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String actionPlaylistError = ACTION_PREFIX + "broadcast.ERROR";
    private static final String actionPlaylistNotLoaded = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Extras use a different prefix from actions; EXTRA_PLAYLIST_ID and EXTRA_STATUS spell out the
     * same prefix as literals.
     */
    private static final String EXTRA_PREFIX = "com.quamebex" + ".PlaylistManager.extra.";
    private static final String extraPlaylistFilename = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.quamebex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extraMaxAgeMillisecs = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String extraFilesResId = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String extraTitlesResId = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String extraDescriptionsResId = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String extraSaveAfterExpandingPlaylist = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.quamebex.PlaylistManager.extra.STATUS";

    /**
     * Used when a load intent carries no max-age extra: 24 × 60 × 60 × 1000.
     */
    public static final int DEFAULT_MAX_AGE_MILLISECS_PLAYLIST = 86400000;  // one day

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is drained.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Checked by the load and expand branches only; a save request still runs after a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Each new instance starts at UNKNOWN while the preference keeps the last status written, so
     * the two differ until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;


    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the save job, so it is left alone while status is SAVING and
        // only a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null // loader still busy
                && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
                    || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancelling the builder makes addTracks stop and build return null, which the expand
        // branch reports as CANCELLED_EXPANDING.
        if (builder != null && (builder.state == Playlist.PlaylistBuilder.BuildState.PENDING
                || builder.state == Playlist.PlaylistBuilder.BuildState.RUNNING))
            builder.cancel();

        // super.onDestroy stops the worker's queue; a running onHandleIntent carries on and
        // notices the flags above at its next check.
        super.onDestroy();
    }

    /**
     * A cancel request is acted on here, on the main thread, because onHandleIntent would only see
     * it after the running intent finishes. cancelled is only ever set to true, so later intents
     * queued on this instance are reported as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionCancel.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                // stopSelf leads to onDestroy, which checks the loader and builder again.
                stopSelf();
            }
        }
        // Every intent, the cancel included, is still passed on and queued; onHandleIntent does
        // nothing with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                // LOADING is written before the filename is checked, so it is the status readers
                // see while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extraPlaylistFilename);
                // getLongExtra returns the default when the extra is missing or was stored as
                // another type such as int, so callers must put a long.
                long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, DEFAULT_MAX_AGE_MILLISECS_PLAYLIST);
                // A null or empty filename skips loading and ends in the ERROR_LOADING branch.
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still reported as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast names the file and carries CANCELLED_LOADING as its
                        // status.
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(actionPlaylistLoaded);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist. The status stays FRESH, as set in loadPlaylist.
                            currentPlaylist = playlist;
                            i.putExtra(extraPlaylistFilename, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        return;
                    } else {
                        // No playlist: EXTRA_STATUS tells receivers why (NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING if the loader failed without throwing).
                        Intent i = new Intent();
                        i.setAction(actionPlaylistNotLoaded);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(extraPlaylistFilename, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, so the rest of the branch works on one
                // snapshot.
                Playlist currentPlaylist = PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    String currentPlaylistId = currentPlaylist.id;
                    // A missing id defaults to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for it, so all four ids must be supplied.
                    int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                    String filename = intent.getStringExtra(extraPlaylistFilename);
                    // An empty filename turns saving off. A null filename passes this check and is
                    // turned down later in savePlaylist, which reports ERROR_SAVING.
                    boolean save = ! "".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpandingPlaylist, false);

                    // A cancel seen before building ends the branch at once, reporting the current
                    // playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field, not a local, so a cancel or onDestroy on the
                            // main thread can reach it.
                            builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is carried over from the current playlist but tracks
                                // are not: the result holds only the tracks from the four arrays.
                                builder.description = currentPlaylist.description;
                                builder.author = currentPlaylist.author;
                                builder.category = currentPlaylist.category;
                                builder.coverImage = currentPlaylist.coverImage;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before playlist, because a cancelled build returns null and would
                    // otherwise be reported as ERROR_EXPANDING.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the playlist before the broadcast goes out.
                        AudioService.playlistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(actionPlaylistExpanded);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // This names the static field, not the local snapshot, so the expanded
                            // playlist replaces the shared one.
                            this.currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving runs after the expanded broadcast, so the final status is SAVED
                        // or ERROR_SAVING, not EXPANDED.
                        if (save) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, each with
                            // its own broadcast, and replaces the loader field with the save job.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when getResources returns null, so no playlist was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is no id to report, so the broadcast carries
                    // only the status.
                    sendErrorBroadcast(null, null);
                }

            } else if (actionSave.equals(action)) {
                // Saves whatever the static currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extraPlaylistFilename);
                savePlaylist(currentPlaylist, filename);

            } else if (actionCancel.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }


    /**
     * Loads the playlist stored in the given file.
     *
     * @param fileName file to load from
     * @param maxAge millisecs; 0 or less accepts any age
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Each load gets a new loader in the field, so a cancel reaches the current one and
        // onDestroy can test its state.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                // FileNotFoundException is caught before IOException, as a subclass must be, which
                // gives NOT_FOUND rather than ERROR_LOADING.
                loader.load(this, fileName);
                // A failed or cancelled load that throws nothing leaves the status unchanged and
                // returns null.
                if (! loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    long age = now - loader.timestamp;
                    // A timestamp in the future gives a negative age and is refused unless maxAge
                    // is 0 or less. Example: with maxAge 86400000, a file stamped 25 hours ago has
                    // age 90000000 and is STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // The new Playlist copies the loader's fields and shares its tracks.
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    } else {
                        // A stale file is not returned, so the caller sends PLAYLIST_NOT_LOADED
                        // with STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a successful save returns early. A null playlist, a null or empty filename, or an
     * IOException all end with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // All three checks must pass before anything is written.
        if (playlist != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The save job replaces the last load's loader in the field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, fileName);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * The field serves this instance. The preference outlives it and is what readStatus and the
     * is* helpers see.
     */
    private void setStatus(PlaylistStatus status) { this.status = status; writeStatus("STATUS", status); }

    private void writeStatus(String key, PlaylistStatus status) {
        // readStatus spells out the same preference file name; the two must match for the helpers
        // to see what is written here.
        String name = "com.quamebex.Audioplayer_1585061068_93c51b9beb.PlaylistManager";
        SharedPreferences settings = getSharedPreferences(name, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the following broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Takes any ContextWrapper, such as an Activity or Service, and reads the last status any
     * instance wrote, even in an earlier run.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String name = "com.quamebex.Audioplayer_1585061068_93c51b9beb.PlaylistManager";
        SharedPreferences settings = context.getSharedPreferences(name, MODE_PRIVATE);
        // No stored status gives UNKNOWN. valueOf throws IllegalArgumentException if the stored
        // name is no longer a PlaylistStatus constant.
        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // True only while an expand is the last status written; an expand with saving ends at
        // SAVED or ERROR_SAVING, so this then gives false.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Only the latest status is seen, so a save run inside an expand shows as SAVING, not
        // EXPANDING.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String playlistFileName) {
        // A max age of 0 accepts a playlist of any age.
        Intent intent = new Intent(actionLoad, null, context, PlaylistManager.class);
        intent.putExtra(extraPlaylistFilename, playlistFileName);
        intent.putExtra(extraMaxAgeMillisecs, 0L);
        return intent;
    }

    private void sendSavedBroadcast(String fileName) {
        Intent i = new Intent();
        i.setAction(actionPlaylistSaved);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the file name but no EXTRA_STATUS, unlike the error broadcast.
        i.putExtra(extraPlaylistFilename, fileName);
        broadcastManager.sendBroadcast(i);
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(actionPlaylistError);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field as it is now, so setStatus must be called before this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            i.putExtra(extraPlaylistFilename, fileName);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

}
