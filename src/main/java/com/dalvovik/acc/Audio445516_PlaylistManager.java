/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, reports each
 * outcome as a local broadcast, and records progress as a PlaylistStatus persisted in shared
 * preferences. The loaded or expanded playlist lives in a static field shared with other classes
 * through static accessors. EXPAND builds a new playlist from that stored one plus track arrays
 * from resources, so it needs an earlier LOAD or setCurrentPlaylist. A CANCEL intent is acted on
 * as soon as it arrives, flagging the running loader or builder.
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

public class Audio445516_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by callers of the static accessors; replaced after each
   * successful LOAD or EXPAND, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread assigns loader and expander while onStartCommand and
   * onDestroy read and cancel them from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this service
   * instance's life.
   */
  private volatile boolean cancelled;

  public Audio445516_PlaylistManager()
  {
    super("Audio445516_PlaylistManager");
  }

  /**
   * Uses a max age of 0, which skips the staleness check; a LOAD intent without that extra gets
   * one day instead.
   */
  static Intent createLoadIntent(Context context, String playlistFilename)
  {
    Intent newLoadIntent = new Intent("com.dalvovik.acc.Audio445516.PlaylistManager.action.LOAD", null, context, Audio445516_PlaylistManager.class);
    newLoadIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", playlistFilename);
    newLoadIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return newLoadIntent;
  }

  /**
   * Returns null when the loader is cancelled or failed (status untouched, so it stays LOADING),
   * when the file is stale, or on an I/O error; each of the last two sets its own status.
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist loadedPlaylist = null;
    PlaylistStatus failureStatus;
    try
    {
      // The clock is read before loading, so the age is measured from when the request started.
      long now = System.currentTimeMillis();
      this.loader.start(this, playlistFilename);
      if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        return loadedPlaylist;
      long fileAgeInMilliSecs = now - this.loader.fileTimestamp;
      // a non-positive max age disables the staleness check
      if ((maxAgeMilliSecs > 0L) && ((fileAgeInMilliSecs < 0L) || (fileAgeInMilliSecs > maxAgeMilliSecs)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      loadedPlaylist = this.loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(loadedPlaylist);
      return loadedPlaylist;
    }
    catch (FileNotFoundException noFile)
    {
      // FileNotFoundException must be caught before IOException because it is a subclass; swapped,
      // the code would not compile. It maps to NOT_FOUND rather than ERROR_LOADING.
      failureStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      failureStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(failureStatus);
    return loadedPlaylist;
  }

  /**
   * Reads the status persisted by setStatus, so any component can query it without a service
   * instance; it is UNKNOWN when nothing was stored.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.dalvovik.acc.Audio445516.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    return "com.dalvovik.acc.Audio445516.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
   * error broadcast; success returns early after SAVED and a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field so onDestroy can see it; onDestroy leaves it running while the status is
      // SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent saved = new Intent();
        saved.setAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory("android.intent.category.DEFAULT");
        saved.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(saved);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field first, then commits to shared preferences synchronously, so the static
   * readers see the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.dalvovik.acc.Audio445516.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString("STATUS", newStatus.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so callers must set the failure status before
   * calling this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent error = new Intent();
    error.setAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.ERROR");
    error.addCategory("android.intent.category.DEFAULT");
    error.putExtra("com.dalvovik.acc.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      error.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      error.putExtra("com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(error);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * On teardown, a read or write in progress is marked cancelled unless a save is under way, and a
   * pending or running builder is cancelled.
   */
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Each of the three action branches sets a starting status, does its work, then sets a final
   * status and sends one outcome broadcast; a successful expand with save sends PLAYLIST_EXPANDED
   * and then a save broadcast.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.dalvovik.acc.Audio445516.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String playlistFilename = intent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME");
        long maxAgeMilliSecs = intent.getLongExtra("com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((playlistFilename == null) || ("".equals(playlistFilename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
          return;
        }
        Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
        // Cancellation is checked after loading and wins over the result, even when a playlist was
        // read.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFilename, null);
        }
        else if (playlist != null)
        {
          Intent loaded = new Intent();
          loaded.setAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loaded.addCategory("android.intent.category.DEFAULT");
          // Stored before sending, so receivers calling getCurrentPlaylist see the new playlist.
          currentPlaylist = playlist;
          loaded.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", playlistFilename);
          loaded.putExtra("com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
          this.broadcastManager.sendBroadcast(loaded);
        }
        else
        {
          Intent notLoaded = new Intent();
          notLoaded.setAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoaded.addCategory("android.intent.category.DEFAULT");
          // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
          // the loader reported failure.
          notLoaded.putExtra("com.dalvovik.acc.PlaylistManager.extra.STATUS", this.status.name());
          notLoaded.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", playlistFilename);
          this.broadcastManager.sendBroadcast(notLoaded);
        }
        return;
      }
      if ("com.dalvovik.acc.Audio445516.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist loadedPlaylist = currentPlaylist;
        if (loadedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = loadedPlaylist.playlistId;
        // String-array resource ids passed together to addTracks; each defaults to 0 when its
        // extra is absent.
        int filesId = intent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesId = intent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsId = intent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesId = intent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveAfterExpandingFilename = intent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(saveAfterExpandingFilename)) && (intent.getBooleanExtra("com.dalvovik.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist playlist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, loadedPlaylist.playlistId);
          return;
        }
        else
        {
          Resources res = getResources();
          if (res != null)
          {
            // The builder keeps the loaded playlist's id, title, description, category, author and
            // metadata, and adds the resource tracks.
            this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.playlistId, loadedPlaylist.title);
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] trackTypes = res.getStringArray(trackTypesId);
            this.expander.description = loadedPlaylist.description;
            this.expander.category = loadedPlaylist.category;
            this.expander.author = loadedPlaylist.author;
            this.expander.metadata = loadedPlaylist.metadata;
            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          // The status goes to EXPANDED before the optional save, which then moves it to SAVING
          // and then to SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          Intent expanded = new Intent();
          expanded.setAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expanded.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist;
          expanded.putExtra("com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
          this.broadcastManager.sendBroadcast(expanded);
          if (saveAfterExpanding)
          {
            savePlaylist(playlist, saveAfterExpandingFilename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.dalvovik.acc.Audio445516.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again; a null current playlist or a missing filename ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String playlistFilename = intent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, playlistFilename);
        return;
      }
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits
   * behind the running job, so CANCEL can interrupt work in progress; the CANCEL intent is still
   * handed to super, and onHandleIntent has no branch for it.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.dalvovik.acc.Audio445516.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
