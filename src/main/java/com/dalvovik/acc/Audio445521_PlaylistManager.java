/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every status change goes through
 * setStatus, which keeps it in the volatile field and also writes it to shared preferences, so the
 * static query methods can read it with only a context and no service instance. A loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE intents read, so these do
 * useful work only after a successful LOAD or a call to setCurrentPlaylist. CANCEL takes effect in
 * onStartCommand on the main thread, by flagging the loader and builder that the worker may still
 * be using.
 */
package com.dalvovik.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio445521_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    private static final String ACTION_PREFIX = "com.dalvovik.acc.Audio445521.PlaylistManager.";

    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, while the static queries read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance, since an IntentService stops once its queue is
     * empty; this carries a loaded playlist over to later EXPAND and SAVE intents.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread mark it cancelled while the
     * worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared here, so later LOAD and EXPAND intents handled
     * by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so it is null until then; all broadcasts go through it and stay inside
     * the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio445521_PlaylistManager() {
        super("Audio445521_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Returns UNKNOWN when nothing has been saved yet; valueOf would throw on a stored string that
     * is not a constant name, but setStatus only ever stores value.name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Read saved status
        SharedPreferences prefs
                = contextWrapper.getSharedPreferences("com.dalvovik.acc.Audio445521.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Max age 0 makes loadPlaylist skip the age check, whereas a LOAD intent without this extra
     * gets a one-day limit from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio445521_PlaylistManager.class);
        loadIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return loadIntent;
    }

    /**
     * True for LOADING or EXPANDING, read from preferences so it works from any component, with
     * UNKNOWN when no status was ever saved.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Read saved status
        SharedPreferences prefs
                = contextWrapper.getSharedPreferences("com.dalvovik.acc.Audio445521.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Same persisted read as isLoadingOrExpanding, but true for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Read saved status
        SharedPreferences prefs
                = contextWrapper.getSharedPreferences("com.dalvovik.acc.Audio445521.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Read saved status
        SharedPreferences prefs
                = contextWrapper.getSharedPreferences("com.dalvovik.acc.Audio445521.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads a playlist from the given file on the calling thread.
     *
     * @param filename     the file to load
     * @param maxAgeMillis the maximum allowed file age in milliseconds
     * @return the loaded playlist if all went well.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before any work so that a CANCEL or onDestroy on the main thread can
        // mark it cancelled while start is still reading.
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // Time is taken before start, so time spent opening the file does not count toward its
            // age.
            long now = System.currentTimeMillis();
            playlistLoader.start(Audio445521_PlaylistManager.this, filename);
            // A loader that was cancelled or failed without throwing falls through to return null
            // with no new status, leaving LOADING as set by onHandleIntent.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long fileAge = now - playlistLoader.fileTimestamp;
                // Example: maxAgeMillis 86400000 (one day) and a file two days old gives fileAge
                // 172800000, which is STALE; a negative age, from a timestamp later than now, is
                // also stale, and a limit of 0 or less skips the check.
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    // If outdated, return null
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = playlistLoader.readPlaylist(Audio445521_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here even if onHandleIntent later sees a cancel
                // and does not store it in currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
     * broadcast; on success a PLAYLIST_SAVED broadcast with the filename is sent, and an
     * IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Shares the playlistLoader field with loading, but onDestroy leaves it alone while
            // status is SAVING, so a save in progress is not cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(Audio445521_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify that a playlist has been saved
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then commit writes synchronously, so once this returns, the static
     * queries on any thread read the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        // Save status
        SharedPreferences prefs
                = getSharedPreferences("com.dalvovik.acc.Audio445521.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status name, so each caller sets its error status before
     * calling; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify listeners that an operation on a playlist failed
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvovik.acc.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader still reading or writing is marked cancelled unless status is SAVING; a builder
     * that is running or pending is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
     * waiting behind the running job; the intent still goes to super and later reaches
     * onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each branch first sets an in-progress status, then ends with a final status and exactly one
     * broadcast, except EXPAND with a save, which also broadcasts the save result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME");
                // Falls back to a one-day limit when the extra is missing; createLoadIntent always
                // supplies 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before success, so a playlist that loaded but was
                    // cancelled is reported as CANCELLED_LOADING and is not stored.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Notify the player that the file has been loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before its playlistId is read for the broadcast.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // Notify the player that the file could not be loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader was cancelled or failed
                        // without throwing.
                        broadcast.putExtra("com.dalvovik.acc.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the static field, so a setCurrentPlaylist call from another
                // thread does not change the source part-way through.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.playlistId;
                    final int FILES_RES_ID = intent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int TITLES_RES_ID = intent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int TYPE_RES_ID = intent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, because "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.dalvovik.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] types;
                    Playlist playlist = null;
                    // Cancellation is checked only once before building; a cancel that arrives
                    // during building is seen through the builder below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.playlistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so that CANCEL or onDestroy can
                            // reach it; the source's folder, title, created time and count are
                            // copied over before the resource tracks are added.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.title);
                            files = resources.getStringArray(FILES_RES_ID);
                            titles = resources.getStringArray(TITLES_RES_ID);
                            descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                            types = resources.getStringArray(TYPE_RES_ID);
                            playlistExpander.assetFolder = sourcePlaylist.assetFolder;
                            playlistExpander.title = sourcePlaylist.title;
                            playlistExpander.created = sourcePlaylist.created;
                            playlistExpander.count = sourcePlaylist.count;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, types)
                                    .build();
                        }
                    }
                    // A cancelled builder wins even when build returned a playlist, which is then
                    // discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is set before AudioService is notified and the broadcast is
                        // sent; if a save follows, status then moves on to SAVING and then SAVED
                        // or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Notify the player that the playlist has been expanded
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                        // Re-save expanded playlists if requested
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // Set here even when savePlaylist then rejects the input, so the status briefly
                // reads SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
