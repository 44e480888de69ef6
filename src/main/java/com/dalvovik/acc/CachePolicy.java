package com.dalvovik.acc;

import android.os.Environment;

/**
 * Whether the offline audio cache can be used.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** The cache folder's storage is mounted and writable. */
    public static boolean isAvailable() {
        // Only MEDIA_MOUNTED counts; read-only or shared storage reports another state and gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may be started. */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
