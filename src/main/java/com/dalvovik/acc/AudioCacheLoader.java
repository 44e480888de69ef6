/*
 * Loads a saved cache map in the background. It parses the app-private file named by the FILENAME
 * extra into a fresh AudioCacheMap and registers that map with AudioCacheService under the same
 * name. It then reports LOADED, FILE_NOT_FOUND or ERROR as a local broadcast.
 */
package com.dalvovik.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file FILENAME from the app's files, hands the map over through AudioCacheService.putCacheMap
 * and answers LOADED, FILE_NOT_FOUND or ERROR (echoing FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.dalvovik.acc.extra.FILENAME");
        String result;
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = openFileInput(filename)) {
            map.readFrom(in);
            AudioCacheService.putCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // A missing file gets its own answer; this catch must stay ahead of the IOException
            // one, which would otherwise take it.
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from readFrom when a stored state name is no
            // CacheState constant; the partly read map is dropped, as putCacheMap is never
            // reached.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dalvovik.acc.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request into the answer, so receivers can tell which file it
        // is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
