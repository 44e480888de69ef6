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

public class Audio445516_PlaylistManager extends IntentService
{
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  public Audio445516_PlaylistManager()
  {
    super("Audio445516_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.dalvovik.acc.Audio445516.PlaylistManager.action.LOAD", null, paramContext, Audio445516_PlaylistManager.class);
    localIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l = System.currentTimeMillis();
        this.loader.start(this, paramString);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
          return localPlaylist;
        l -= this.loader.fileTimestamp;
        // a non-positive max age disables the staleness check
        if ((paramLong > 0L) && ((l < 0L) || (l > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        localPlaylist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.dalvovik.acc.Audio445516.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.dalvovik.acc.Audio445516.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.dalvovik.acc.Audio445516.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading() == true) || (this.loader.isWriting() == true)))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending() == true) || (this.expander.isRunning() == true)))
      this.expander.cancel();
    super.onDestroy();
  }

  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.dalvovik.acc.Audio445516.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str8 = paramIntent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str8 == null) || ("".equals(str8)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str8, null);
          return;
        }
        Playlist localPlaylist2 = loadPlaylist(str8, l);
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str8, null);
        }
        else if (localPlaylist2 != null)
        {
          if (localPlaylist2 != null)
          {
            Intent localIntent2 = new Intent();
            localIntent2.setAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist2;
            localIntent2.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", str8);
            localIntent2.putExtra("com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.playlistId);
            this.broadcastManager.sendBroadcast(localIntent2);
          }
        }
        else
        {
          Intent localIntent1 = new Intent();
          localIntent1.setAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          localIntent1.putExtra("com.dalvovik.acc.PlaylistManager.extra.STATUS", this.status.name());
          localIntent1.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", str8);
          this.broadcastManager.sendBroadcast(localIntent1);
        }
        return;
      }
      if ("com.dalvovik.acc.Audio445516.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str3 = localPlaylist1.playlistId;
        int i = paramIntent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.dalvovik.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str4 = paramIntent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME");
        int n = 0;
        if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.dalvovik.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          n = 1;
        Playlist localPlaylist3 = null;
        if (this.cancelled == true)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.playlistId);
          return;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistBuilder(localPlaylist1.playlistId, localPlaylist1.title);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistBuilder localPlaylistBuilder = this.expander;
              localPlaylistBuilder.description = localPlaylist1.description;
              localPlaylistBuilder.category = localPlaylist1.category;
              localPlaylistBuilder.author = localPlaylist1.author;
              localPlaylistBuilder.metadata = localPlaylist1.metadata;
              localPlaylist3 = localPlaylistBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        if ((this.expander != null) && (this.expander.isCancelled() == true))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        if (localPlaylist3 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(localPlaylist3);
          if (localPlaylist3 != null)
          {
            Intent localIntent3 = new Intent();
            localIntent3.setAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent3.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist3;
            localIntent3.putExtra("com.dalvovik.acc.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.playlistId);
            this.broadcastManager.sendBroadcast(localIntent3);
          }
          if (n != 0)
          {
            savePlaylist(localPlaylist3, str4);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str3);
        }
        return;
      }
      if ("com.dalvovik.acc.Audio445516.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        String str2 = paramIntent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, str2);
        return;
      }
      "com.dalvovik.acc.Audio445516.PlaylistManager.action.CANCEL".equals(str1);
    }
  }

  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.dalvovik.acc.Audio445516.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
