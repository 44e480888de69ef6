/*
 * Background worker that loads, expands and saves the shared current playlist. Intents pass
 * through onStartCommand on the main thread and are then handled one at a time on the
 * IntentService worker thread; a CANCEL is acted on at once in onStartCommand by setting a flag
 * and cancelling the active loader and expander, which the worker checks after each step. Each
 * operation writes its progress to a status field mirrored into SharedPreferences, so the static
 * isLoading, isSaving and isExpanding helpers can be queried from other components, and each ends
 * with a local broadcast of the result or an error carrying the status name.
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

public class Audio445334_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist behind the static accessors, replaced after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Touched by both the main thread, in onStartCommand and onDestroy, and the worker thread,
     * hence volatile; loader and expander hold whichever operation ran last.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status; setStatus keeps the stored preference in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio445334_PlaylistManager() {
        super("Audio445334_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dalvovik.acc.Audio445334.PlaylistManager.action.LOAD", null, context, Audio445334_PlaylistManager.class);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist.
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null when the loader was cancelled or failed, the file is
     * stale, or reading throws. The cancel and fail exits leave the status unchanged, so
     * onHandleIntent decides what to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        PlaylistStatus newstatus = null;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            long now = System.currentTimeMillis();
            loader.start(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            long fileAge = now - loader.fileTimestamp;
            // A file stamped in the future or older than maxAgeMillisecs is stale. Example: with
            // one day (86,400,000 ms) and a file written 25 hours ago, fileAge is 90,000,000, so
            // STALE is stored and null returned.
            if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException exception) {
            newstatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException exception) {
            exception.printStackTrace();
            newstatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newstatus);
        return playlist;
    }

    /**
     * Reads the status stored by setStatus, giving UNKNOWN when none was written; a stored name
     * must match a PlaylistStatus constant, since valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.dalvovik.acc.Audio445334.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.dalvovik.acc.Audio445334.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input ends in ERROR_SAVING and an error broadcast. Otherwise the status moves
     * from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save runs through the loader field, so onStartCommand and onDestroy can reach it.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newstatus) {
        status = newstatus;
        SharedPreferences preferences = getSharedPreferences("com.dalvovik.acc.Audio445334.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is updated before the worker
                // moves on to the next step.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        // Both LOADING and EXPANDING count as loading; isSaving likewise counts EXPANDING
        // alongside SAVING.
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome path sends through the broadcast manager, so it must exist before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise an active read or write is marked
        // cancelled, as is a pending or running expansion.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, dispatching on the action string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.dalvovik.acc.Audio445334.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Playlist loadedPlaylist = null;
            String filename = intent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME");
            // Without the extra, stored files older than one day count as stale.
            long maxAgeMillisecs = intent.getLongExtra("com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if ((filename != null) && !"".equals(filename)) {
                loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Cancellation wins over the result, even when a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (loadedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast goes out, so receivers can
                // fetch it with getCurrentPlaylist.
                Audio445334_PlaylistManager.currentPlaylist = loadedPlaylist;
                broadcastIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.playlistId);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                // Covers stale, missing, failed and unreadable files; the STATUS extra tells them
                // apart, and it stays LOADING when the loader failed without throwing.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ("com.dalvovik.acc.Audio445334.PlaylistManager.action.EXPAND".equals(action)) {
            // Builds a new playlist from the current one's metadata plus tracks read from four
            // parallel string-array resources named by the intent.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = currentPlaylist.playlistId;
            Playlist expandedPlaylist = null;
            int filesResId = intent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra("com.dalvovik.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                saveAfterExpanding = true;
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(currentPlaylist.playlistId, currentPlaylist.title);
                    expander.description = currentPlaylist.description;
                    expander.imageUrl = currentPlaylist.imageUrl;
                    expander.author = currentPlaylist.author;
                    expander.category = currentPlaylist.category;
                    expandedPlaylist = expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId),
                            resources.getStringArray(trackTypesResId)).build();
                }
            }

            // A cancel that arrives from onStartCommand during building wins over a built
            // playlist.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audio445334_PlaylistManager.currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                broadcastManager.sendBroadcast(broadcastIntent);
                // The expanded playlist is broadcast before saving, so listeners get it even if
                // the save fails.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.dalvovik.acc.Audio445334.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again; a null current playlist or filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME"));
        } else if ("com.dalvovik.acc.Audio445334.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancel requests are handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && "com.dalvovik.acc.Audio445334.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, after which onDestroy runs.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
