/*
 * Persists a live cache map. For each request it looks up the map that AudioCacheService holds
 * under the FILENAME extra and writes it to the app-private file of that name. It then broadcasts
 * SAVED or ERROR with the request's extras, running as a foreground service until it is destroyed.
 */
package com.dalvovik.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the app's files
 * and answers SAVED or ERROR (echoing FILENAME). Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground status is taken at creation, before any request is handled, and dropped
        // together with its notification in onDestroy.
        startForeground(R.id.audio_cache_saver_notification,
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
        if (intent == null) return;
        String filename = intent.getStringExtra("com.dalvovik.acc.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name; nothing is written then and an
        // existing file is left as it was.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces the file's earlier content; writeTo snapshots the items first,
            // so the stored count matches the entries written even if the map changes meanwhile.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.dalvovik.acc.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
