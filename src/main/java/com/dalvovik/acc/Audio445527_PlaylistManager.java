/*
 * Runs playlist loading, expanding and saving as queued requests on the IntentService worker
 * thread, one intent at a time. Callers start it with LOAD, EXPAND or SAVE intents, and results go
 * back as local broadcasts. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll progress through the static status readers. A
 * loaded or expanded playlist is kept in a static field; EXPAND and SAVE operate on it, so a LOAD
 * normally has to come first. CANCEL is handled in onStartCommand on the main thread, where it
 * flags and cancels the worker's current loader or expander.
 */
package com.dalvovik.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio445527_PlaylistManager extends IntentService {

    /**
     * CANCEL - stops any ongoing activity (loading or expanding)
     */
    public static final String
            ACTION_LOAD = "com.dalvovik.acc.Audio445527.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.dalvovik.acc.Audio445527.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.dalvovik.acc.Audio445527.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.dalvovik.acc.Audio445527.PlaylistManager.action.CANCEL",
            //-------------------
            EXTRA_FILENAME = "com.dalvovik.acc.PlaylistManager.extra.FILENAME",
            EXTRA_FILES_RES_ID = "com.dalvovik.acc.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.dalvovik.acc.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.dalvovik.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.dalvovik.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.dalvovik.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = "com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS = "com.dalvovik.acc.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID",
            //
            BROADCAST_ERROR = "com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.ERROR",
            BROADCAST_PLAYLIST_LOADED = "com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = "com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = "com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so an existing file of any age is accepted.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio445527_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;



    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile; it is never
     * reset for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader the worker is currently using, for loading or for saving, so that
     * onStartCommand and onDestroy can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance and can be reached by other components
     * through the accessors below.
     */
    private static Playlist sharedPlaylist;



    /**
     * SharedPreferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREF_FILE = "com.dalvovik.acc.Audio445527.PlaylistManager";
    public static String getPreferencePrefix() { return PREF_FILE + "."; }

    /**
     * Returns null when loading is cancelled, fails, finds a stale file or throws; the status then
     * says why, except after a cancel or failure, where it is left as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        try {
            long loadingStart = System.currentTimeMillis();

            // Runs the loader first, which is expected to set the file timestamp and its
            // cancelled/failed state that the checks below read.
            loader.start(this, fileName);

            // Stop if loading was cancelled or has failed
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            // Check if playlist is obsolete (depends on maxAgeMillis)
            long playlistAge = loadingStart - loader.fileTimestamp;
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // The playlist itself is only read after the age check has passed.
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Let running service connect to the new playlist
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Return the loaded Playlist object or 'null' in case of an exception

        return playlist;

    }

    /**
     * Writes the playlist through a loader that wraps it; success sends PLAYLIST_SAVED with the
     * file name, and any failure ends in ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field so CANCEL can reach the save; onDestroy deliberately skips it
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        try {

            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);

            broadcastManager.sendBroadcast(broadcast);

        } catch (IOException ex) {

            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        }

    }





    /**
     * Updates the in-memory status and also commits it synchronously to preferences, which is what
     * readStatus and the is* helpers see.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        // Save the PlaylistStatus in SharedPrefs
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * Error broadcasts always carry the current status name, so the status must be set before this
     * is called; the file name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            broadcast.putExtra(EXTRA_FILENAME, fileName);

        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);

    }

    /**
     * IMPORTANT!
     * It always contains the most recently loaded or expanded playlist
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * This sets a static variable which will be exchanged between playlist loading/expansion threads
     * and other parts of the app.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * @param context - Any 'ContextWrapper', like 'Service' or 'Activity' for example
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;

    }

    /**
     * Example: a stored "EXPANDING" makes this and isSavingOrExpanding both true, while "SAVING"
     * makes only isSavingOrExpanding true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }



    public Audio445527_PlaylistManager() {

        // The name is used by IntentService for its worker thread.
        super("Audio445527_PlaylistManager");

    }



    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the manager exists by the time a
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When destroying the service, cancel ongoing loading (unless saving) and expanding
     */
    @Override
    public void onDestroy() {

        // If saving - we should allow the playlist to be saved and not interrupt it
        if (status != PlaylistStatus.SAVING) {

            // Only loaders that are actively reading or writing are marked cancelled; ones that
            // are idle or already finished are left alone.
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

        }

        // An expander that is pending as well as one that is running gets cancelled.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // The platform can pass a null intent here, and it is ignored.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load,
            // including the early-return error path below.
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The extra is absent only when the intent was not made by createLoadIntent; then the
            // one-day default of 86,400,000 ms applies.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 3600 * 24)); // Default: one day (24h)

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAge);

            // Rechecked after the load because CANCEL can set this flag or cancel the loader or
            // expander from the main thread while loadPlaylist is running.
            if (!cancelled) {

                if ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                    if (playlist != null) {

                        //---------------------------------------------------------

                        // Send broadcast here
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers calling getSharedPlaylist see the new one.
                        sharedPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.playlistId);

                        broadcastManager.sendBroadcast(broadcast);

                        //---------------------------------------------------------

                    } else { // playlist == null

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, e.g. STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING when the loader failed without
                        // throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(broadcast);

                    }

                } else { // loader or expander was cancelled

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                }

            } else { // cancelled == true

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);

            }

        } else if (ACTION_EXPAND.equals(action)) { // action == ACTION_EXPAND

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Expansion builds on the last loaded or expanded playlist; taking a local copy keeps
            // the work on one object even if the static field changes meanwhile.
            final Playlist target = sharedPlaylist;

            if (target != null) {

                // Missing resource ids default to 0, and these ids are passed straight to
                // getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off here; a null name does not, but savePlaylist
                // later rejects it with ERROR_SAVING.
                final boolean save = ("".equals(fileName)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (!cancelled) {

                    Resources resources = null;
                    if ((resources = getResources()) != null) {

                        // A new builder with the same id and title as the target, so the result
                        // replaces it as the same playlist.
                        expander = new Playlist.PlaylistBuilder(target.playlistId, target.title);

                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(typesResId);

                        // Copy generic playlist data from the old playlist
                        expander.version = target.version;
                        expander.description = target.description;
                        expander.author = target.author;
                        expander.created = target.created;

                        // The four arrays are passed together as parallel track data.
                        playlist = expander.addTracks(files, titles, descriptions, types).build();

                    }
                } else { // cancelled == true

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, target.playlistId);
                    return;

                }

                // Check again if the expander is NULL or has just been cancelled
                if (expander == null || !expander.isCancelled()) {

                    if (playlist != null) {

                        //---------------------------------------------------------

                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the running audio service
                        AudioService.onPlaylistExpanded(playlist);

                        // Send broadcast here
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The newly expanded playlist is again saved in the "static" variable
                        sharedPlaylist = playlist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.playlistId);

                        broadcastManager.sendBroadcast(broadcast);

                        //---------------------------------------------------------

                        // Save the expanded playlist if requested
                        if (save) savePlaylist(playlist, fileName);

                    } else { // playlist == null

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, target.playlistId);

                    }

                } else { // expander != null && expander.isCancelled()

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Pass the playlist id so receivers know which playlist was cancelled
                    broadcastError(null, target.playlistId);

                }

            } else {

                // With no playlist loaded there is nothing to expand, so the error broadcast
                // carries neither file name nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

            }

        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is currently shared; if none is loaded, savePlaylist ends
            // with ERROR_SAVING.
            savePlaylist(sharedPlaylist, fileName);

        } else if (ACTION_CANCEL.equals(action)) {

            // The CANCEL action is handled in 'onStartCommand()'

        }

    }

    /**
     * When receiving the CANCEL action: cancel ongoing loading and expanding
     * and stop the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, which lets CANCEL act at once
        // instead of waiting behind the request the worker is busy with.
        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // Raises the flag first so that a worker that has just finished its step still
                // sees the cancel in its later checks.
                cancelled = true;

                // Cancel ongoing loading
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel ongoing expanding
                if (expander != null) {
                    expander.cancel();
                }

                // Finish the service
                stopSelf();

            } // if (action == CANCEL)

        } // if (intent null)

        // CANCEL intents are also queued by the superclass, but onHandleIntent does nothing with
        // them.
        return super.onStartCommand(intent, flags, startId);

    } // onStartCommand()

}
