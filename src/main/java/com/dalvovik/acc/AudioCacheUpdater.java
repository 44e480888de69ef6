/*
 * Records one finished download in a cache map file. It takes the map registered with
 * AudioCacheService under AUDIO_CACHE_FILENAME, or else reads it from that file. It then marks KEY
 * as pinned and DOWNLOADED under the file name taken from PATH and writes the whole map back.
 * Finally it broadcasts SAVED or ERROR, carrying every extra of the request.
 */
package com.dalvovik.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache map file AUDIO_CACHE_FILENAME (not the current one)
 * and answers SAVED or ERROR, echoing KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.dalvovik.acc.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.dalvovik.acc.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalvovik.acc.extra.KEY");
        String path = intent.getStringExtra("com.dalvovik.acc.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // With no registered map the file is the only source, so the changes reach the file
            // and no live map.
            if (map == null) {
                map = new AudioCacheMap(null);
                try (InputStream in = openFileInput(filename)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // no file yet: it starts with this item
                }
            }
            // Only the last path segment is stored, because getCachedPath resolves the name
            // against the cache directory; e.g. PATH /x/AudioCache/2_song.mp3 stores 2_song.mp3.
            map.setFilename(key, new File(path).getName());
            map.setPinned(key, true);
            // The status is set last, so when a registered map's status listener hears of
            // DOWNLOADED the item already has its file name and pin.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
            }
        } catch (IOException | IllegalArgumentException e) {
            // Covers read and write failures and an unknown state name in the file; a map
            // registered in AudioCacheService keeps the changes even when the write fails.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dalvovik.acc.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
