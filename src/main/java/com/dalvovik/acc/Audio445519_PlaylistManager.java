/*
 * Runs playlist load, expand and save requests one at a time as a background IntentService,
 * choosing the work from the action on each incoming Intent. onHandleIntent dispatches to
 * loadPlaylist, to the resource-based expansion or to savePlaylist, and reports each outcome as a
 * local broadcast carrying the filename, playlist id or status. Each step records a PlaylistStatus
 * both in the status field and in private SharedPreferences, so the static helpers such as
 * isExpanding can check progress from any Context without a service instance. The in-memory
 * playlist sits in a static field shared with callers. A cancel request is handled in
 * onStartCommand before it reaches the work queue, and it flags the loader and builder that may be
 * running.
 */
package com.dalvovik.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio445519_PlaylistManager extends IntentService {
    /**
     * Loader for the current load or save. It is volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder used by the current expansion, read and cancelled from the main thread in the same
     * way as the loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set when a cancel Intent arrives. The load and expand branches check it and report
     * CANCELLED_LOADING or CANCELLED_EXPANDING instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus. broadcastError and the not-loaded broadcast send its name,
     * so it must be set before either is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, so it is null until the service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    // The currently loaded playlist, in memory - this can be null if it hasn't been initialized yet
    private static Playlist loadedPlaylist;

    public Audio445519_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio445519_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so the
     * file is read however old it is. A load Intent without this extra would instead get the
     * one-day default in onHandleIntent.
     */
    static Intent newLoadIntent(Context context, String playlistFilename) {
        Intent newLoadIntent = new Intent(ACTION_LOAD, null, context, Audio445519_PlaylistManager.class);
        newLoadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        newLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return newLoadIntent;
    }

    /**
     * Returns the playlist only when the loader neither cancels nor fails and the file is fresh
     * enough, and it also hands a FRESH playlist to AudioService. Otherwise it returns null and
     * leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING), or leaves status untouched
     * after a cancel or failure.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
        long now;
        long fileAgeInMilliSecs;
        Playlist loadedPlaylist = null;

        playlistFile = new Playlist.PlaylistLoader();
        try {
            // The clock is read before the loader starts, so the time spent opening the file does
            // not add to the file's age.
            now = System.currentTimeMillis();
            playlistFile.start(this, playlistFilename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                fileAgeInMilliSecs = now - playlistFile.fileTimestamp;
                // A max age of zero or less accepts any file. Otherwise the age must lie in
                // 0..maxAge: with now at 1,000,000, a timestamp of 900,000 and the one-day default
                // of 86,400,000 ms, the age is 100,000 and the file is read. A timestamp later
                // than now gives a negative age, which counts as stale.
                if (maxAgeMilliSecs <= 0 || (fileAgeInMilliSecs >= 0 && fileAgeInMilliSecs <= maxAgeMilliSecs)) {
                    loadedPlaylist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException noFile) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when nothing has been stored yet.
     * valueOf throws IllegalArgumentException if the stored text is not the name of a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String text;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                text = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(text);
            }
        }
        return status;
    }

    /**
     * Common prefix for the action and broadcast names below. The extra names use their own,
     * separate prefix.
     */
    public static String getKeyPrefix() {
        return "com.dalvovik.acc.Audio445519.PlaylistManager.";
    }

    /**
     * Name of the private preferences file that holds only KEY_STATUS, written by setStatus and
     * read by readStatus.
     */
    private static final String SHARED_PREFS = "com.dalvovik.acc.Audio445519.PlaylistManager";
    /**
     * Action strings are matched with equals in onHandleIntent and onStartCommand.
     */
    private static final String ACTION_LOAD = (getKeyPrefix() + "action.LOAD").intern();
    private static final String ACTION_EXPAND = (getKeyPrefix() + "action.EXPAND").intern();
    private static final String ACTION_SAVE = (getKeyPrefix() + "action.SAVE").intern();
    private static final String ACTION_CANCEL = (getKeyPrefix() + "action.CANCEL").intern();
    static final String BROADCAST_PLAYLIST_LOADED = (getKeyPrefix() + "broadcast.PLAYLIST_LOADED").intern();
    static final String BROADCAST_PLAYLIST_NOT_LOADED = (getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED").intern();
    static final String BROADCAST_PLAYLIST_EXPANDED = (getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED").intern();
    static final String BROADCAST_PLAYLIST_SAVED = (getKeyPrefix() + "broadcast.PLAYLIST_SAVED").intern();
    static final String BROADCAST_ERROR = (getKeyPrefix() + "broadcast.ERROR").intern();
    private static final String EXTRA_FILENAME = "com.dalvovik.acc.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvovik.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvovik.acc.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvovik.acc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvovik.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvovik.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * These two extras are read by broadcast receivers, so they are package-visible, unlike the
     * request extras above.
     */
    static final String EXTRA_PLAYLIST_ID = "com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.dalvovik.acc.PlaylistManager.extra.STATUS";
    private static final String KEY_STATUS = "STATUS";

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Replaces the playlist that ACTION_SAVE writes and that ACTION_EXPAND starts from.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio445519_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader and then broadcasts
     * BROADCAST_PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException ends as ERROR_SAVING with an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing this loader in playlistFile makes it visible to onDestroy, which does not
            // mark it cancelled while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction(BROADCAST_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saved);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first and then persists the name. commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences.Editor prefsEditor;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(KEY_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name. The filename and playlist id are
     * attached only when non-null, so receivers must allow either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any Context
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    /**
     * EXPANDING counts here too because an expansion ends in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service's Context is usable from onCreate onward but not yet
        // in the constructor.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // If a PlaylistLoader isn't currently saving a playlist, then its state can be changed
            // to cancelled
            if (playlistFile != null) {
                // Only a loader that is in the middle of a read or write gets marked cancelled.
                if (playlistFile.isReading() || playlistFile.isWriting()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The builder is cancelled whatever the status, so an expansion in progress stops when the
        // service is destroyed.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one Intent at a time, and branches on the action.
     * Each load, expand or save branch sets a starting status, does its work and ends in one
     * broadcast. The exception is an expand with save, which sends the expanded broadcast and then
     * the save outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String playlistFilename;
        String action;
        long maxAgeMilliSecs;
        Playlist playlist;
        Playlist currentPlaylist;
        Resources res;
        String[] files, titles, descriptions, trackTypes;
        int filesId, titlesId, descriptionsId, trackTypesId;
        Intent loaded;
        Intent notLoaded;
        Intent expanded;
        String saveAfterExpandingFilename;
        // Stays empty when there is no loaded playlist to take the id from.
        String playlistId = "";

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a file older than one day (DateUtils.DAY_IN_MILLIS) is
                // reported as stale.
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (playlistFilename != null) {
                    if (!"".equals(playlistFilename)) {
                        playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                        // Cancellation takes priority over any result and includes the expander. A
                        // playlist that was read despite a cancel is then neither stored nor
                        // announced as loaded.
                        if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                                || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(playlistFilename, null);
                        } else if (playlist != null) {
                            loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers that call getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, playlistFilename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(loaded);
                        } else {
                            notLoaded = new Intent();
                            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point status holds the reason set by loadPlaylist, such as
                            // STALE or NOT_FOUND.
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(notLoaded);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a setLoadedPlaylist call from another thread cannot swap the
                // playlist partway through the expansion.
                currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.playlistId;

                    // Each id names a string-array resource, and the four arrays are passed
                    // together to addTracks.
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only if the flag is set and the filename is not empty. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !"".equals(saveAfterExpandingFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;
                    // A cancel that arrived before this request started ends it here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    } else {
                        res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.playlistId, currentPlaylist.title);
                            files = res.getStringArray(filesId);
                            titles = res.getStringArray(titlesId);
                            descriptions = res.getStringArray(descriptionsId);
                            trackTypes = res.getStringArray(trackTypesId);
                            // Copies the current playlist's header fields onto the builder, so the
                            // expanded playlist keeps them and gets its tracks from the resources.
                            expander.title = currentPlaylist.title;
                            expander.sortOrder = currentPlaylist.sortOrder;
                            expander.description = currentPlaylist.description;
                            expander.version = currentPlaylist.version;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after the build because the builder can be cancelled from the main
                    // thread while it is adding tracks.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist with the expanded one before broadcasting,
                        // so a later save writes the expanded version.
                        loadedPlaylist = playlist;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(expanded);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveAfterExpandingFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment. If nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // ACTION_CANCEL is actually handled in onStartCommand()

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio445519_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
