/*
 * Runs playlist commands on the IntentService worker thread. It loads a playlist file, rebuilds
 * the current playlist from string-array resources (expanding), and saves it. Cancel commands are
 * caught in onStartCommand on the main thread, and onHandleIntent handles the other commands one
 * at a time. Each step records its progress through setStatus, which keeps the status in a field
 * and in shared preferences, so the static isLoading, isExpanding and isSaving queries work
 * without a service instance. Results go out as local broadcasts, and a loaded or expanded
 * playlist is kept in a static field that other classes share.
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

public class Audio445523_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names; extras use EXTRA_PREFIX, a separate namespace.
     */
    private static final String PREFIX = "com.dalvovik.acc.Audio445523.PlaylistManager.";

    /**Prefix of the extra data keys.*/
    private static final String EXTRA_PREFIX = "com.dalvovik.acc.PlaylistManager.";

    /**
     * Key of the status entry in the FILENAME_PREFS preferences file; setStatus writes it and
     * getStatus reads it.
     */
    private final static String STATUS = "STATUS",

    /**Broadcast notifications*/
    ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
    ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
    ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
    ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
    ACTION_ERROR = PREFIX + "broadcast.ERROR",

    /**Extra data in broadcasts or intents to run commands*/
    EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
    EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
    EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
    EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
    EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",

    /**Intent commands*/
    ACTION_LOAD = PREFIX + "action.LOAD",
    ACTION_SAVE = PREFIX + "action.SAVE",
    ACTION_EXPAND = PREFIX + "action.EXPAND",
    ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Create a command to load a playlist asynchronously.
     * @param filename The name of the file where the playlist is located.
     */
    static Intent createLoadIntent(Context packageContext, String filename){
        // The explicit component makes the intent start this service, and the action chooses the
        // command in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio445523_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
        // read; without this extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**@return the prefix of the actions and broadcasts of this manager.*/
    public static String getPrefix(){
        return PREFIX;
    }

    /**The current playlist, if not null.*/
    private static Playlist currentPlaylist;

    /**@return the current playlist or null.*/
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**Change the playlist.*/
    static void setCurrentPlaylist(Playlist p){
        currentPlaylist = p;
    }

    static final String FILENAME_PREFS = "com.dalvovik.acc.Audio445523.PlaylistManager";

    /**
     * Reads the status last persisted by setStatus, possibly by an earlier service instance; the
     * result is UNKNOWN while the preferences file has no STATUS entry.
     */
    static PlaylistStatus getStatus(ContextWrapper cw){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(FILENAME_PREFS, Context.MODE_PRIVATE);
        if(sp!=null && sp.contains(STATUS))
            result = PlaylistStatus.valueOf(sp.getString(
                    STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**The status of the playlist when it was last checked or modified.*/
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static boolean isLoading(ContextWrapper cw){
        PlaylistStatus result = getStatus(cw);
        // Expanding is reported both as loading here and as saving in isSaving, since an expand
        // command can end in savePlaylist.
        return result == PlaylistStatus.LOADING ||
                result == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw){
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw){
        PlaylistStatus result = getStatus(cw);
        return result == PlaylistStatus.SAVING ||
                result == PlaylistStatus.EXPANDING;
    }

    /**If it loads or saves, the playlist is stored here.*/
    volatile private Playlist.PlaylistLoader storage;

    /**If it expands tracks, it uses this Expander object*/
    volatile private Playlist.PlaylistBuilder expander;

    /** whether the manager has been cancelled while it was running an intent*/
    volatile private boolean cancelled;

    /**Local broadcasts manager.*/
    private LocalBroadcastManager localBroadcast;

    public Audio445523_PlaylistManager() {
        super("Audio445523_PlaylistManager");
    }

    /**Load the playlist with the specified filename. After
     * this method finishes, either the playlist or null is returned.
     *
     * @param fileName The filename of the playlist to load.
     *
     * @param maxAgeMillis The maximum age of the playlist to
     * consider it non-stale. If it has been modified longer ago
     * than this number of milliseconds, null is returned.
     * @return the playlist or null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis){
        // A new loader is made for each load and stored in the field, so onStartCommand and
        // onDestroy cancel the one now running.
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try{
            // The clock is read before the file is opened, so the age is measured from the moment
            // the load began.
            long now = System.currentTimeMillis();
            this.storage.start(this, fileName);
            // On cancellation or failure, null is returned and the status stays as onHandleIntent
            // left it (LOADING); onHandleIntent then reports cancellation or sends a NOT_LOADED
            // broadcast.
            if (this.storage.isCancelled() || this.storage.hasFailed())
                return playlist;
            long diff = now - this.storage.fileTimestamp;
            // Example: with maxAgeMillis at one day (86,400,000) and a file written two hours
            // earlier, diff is 7,200,000 and the playlist is read; a file two days old, or one
            // with a timestamp after now, gives STALE and null.
            if(maxAgeMillis<=0 || (diff>=0 && diff<=maxAgeMillis)){
                playlist = this.storage.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist before onHandleIntent publishes it in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }else{
                setStatus(PlaylistStatus.STALE);
            }
        }catch(FileNotFoundException e){
            setStatus(PlaylistStatus.NOT_FOUND);
        }catch(IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error of this service is sent through this manager, so broadcasts stay
        // inside the app process.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed, a loader that is reading or writing is marked cancelled,
        // except while the status is SAVING, so this path does not cut a save short.
        if(status!=PlaylistStatus.SAVING && storage!=null){
            if(storage.isReading() || storage.isWriting()){
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander that is running or pending is cancelled; onHandleIntent checks isCancelled
        // after build and reports CANCELLED_EXPANDING.
        if(expander!=null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(Playlist p, String fileName){
        // A null playlist, or a null or empty file name, is rejected with ERROR_SAVING and an
        // error broadcast before any loader is created.
        if(p==null || fileName==null || "".equals(fileName)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces storage, so a cancel that arrives during the write targets this
        // save.
        storage = new Playlist.PlaylistLoader(p);
        try{
            // Only a save that returns without an IOException reaches SAVED and the PLAYLIST_SAVED
            // broadcast.
            this.storage.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            this.localBroadcast.sendBroadcast(broadcast);
        }catch(IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and handles them one by one on a worker thread, so a queued
        // cancel would arrive only after the running command had finished; here it acts at once,
        // on the main thread.
        if(intent != null){//handle cancellation
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)){
                // The flag is volatile so the worker thread sees it; onHandleIntent checks it
                // after loading and before expanding.
                cancelled = true;
                if (this.storage!=null){
                    this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander!=null){
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent, a cancel included, is still passed on and queued; onHandleIntent does
        // nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before any check, so even an empty file name reports loading
            // briefly before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is one day: 24*60*60*1000 = 86,400,000 ms.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);/*one day*/
            if (fileName==null || "".equals(fileName)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist loaded = loadPlaylist(fileName, maxAge);
            // Any of the three cancellation signals takes precedence over the load result: a
            // playlist that was read is dropped and CANCELLED_LOADING goes out as an error.
            if(cancelled || (this.storage!=null && this.storage.isCancelled()) ||
                    (this.expander!=null && this.expander.isCancelled())){
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if(loaded == null){//send a broadcast to indicate the loading failed.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader failed.
                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                this.localBroadcast.sendBroadcast(broadcast);
                return;
            }
            // The assignment publishes the playlist to the static field read by
            // getCurrentPlaylist; loaded is non-null here, so this broadcast is always sent.
            if((currentPlaylist = loaded) != null){
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.playlistId);
                this.localBroadcast.sendBroadcast(broadcast);
            }
        }else if (ACTION_EXPAND.equals(action)) {
            Playlist expanded = null;
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist current at the start of the command; without one
            // there is nothing to expand.
            final Playlist base = currentPlaylist;
            if(base==null){
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Resource ids of four string arrays that supply each track's file, title, description
            // and type; each is 0 when its extra is absent.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the flag and a file name that is not empty; a null name
            // with the flag set still reaches savePlaylist, which rejects it with ERROR_SAVING.
            final boolean save = !("".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if(cancelled){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, base.playlistId);
                return;
            }else{
                final Resources res = getResources();
                if(res!=null){
                    // The builder is stored in expander before the slow addTracks call, so a
                    // cancel from onStartCommand or onDestroy can reach it.
                    expander = new Playlist.PlaylistBuilder(base.playlistId, base.title);
                    String[] files = res.getStringArray(filesResId),
                            titles = res.getStringArray(titlesResId),
                            descr = res.getStringArray(descrResId),
                            trackTypes = res.getStringArray(typeResId);
                    // Metadata is carried over from the base playlist; only the tracks come from
                    // the resources.
                    expander.description = base.description;
                    expander.author = base.author;
                    expander.category = base.category;
                    expander.version = base.version;
                    // expanded stays null when getResources returns null, which leads to
                    // ERROR_EXPANDING below.
                    expanded = expander.addTracks(files, titles, descr, trackTypes).build();
                }
            }
            // A cancel that arrived during addTracks or build is reported instead of the result.
            if(expander!=null && expander.isCancelled()){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, base.playlistId);
                return;
            }
            if(expanded!=null){
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before it replaces currentPlaylist and
                // before the broadcast; a requested save runs last, so its status replaces
                // EXPANDED.
                AudioService.onPlaylistExpanded(expanded);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.playlistId);
                this.localBroadcast.sendBroadcast(broadcast);
                if(save)
                    savePlaylist(expanded, filename);
            }else{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, base.playlistId);
            }
        }else if(ACTION_SAVE.equals(action)){
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fileName);
        }else if(ACTION_CANCEL.equals(action)){
            //handled in onStartCommand() method, nothing to do here
        }
    }

    /**
     * All failures share ACTION_ERROR, so the status name tells receivers which step failed; the
     * file name and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlist_id){
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlist_id!=null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        this.localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * The field serves this instance and its broadcasts; commit writes the preferences
     * synchronously, so getStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences sp = getSharedPreferences(FILENAME_PREFS, MODE_PRIVATE);
        if(sp!=null){
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null){
                ed.putString(STATUS, status.name());
                ed.commit();
            }
        }
    }

}
