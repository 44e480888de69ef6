/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, the asset
 * folder and the sound type from the extras, then copies the track's bytes from the app's assets
 * or from its URL into the public folder for that type. It then registers the copy in the
 * MediaStore audio table and makes that row the system default for the type. The outcome is sent
 * as a local broadcast; an IOException is reported with its message, and nothing else is caught.
 */
package com.dalvovik.acc;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it to the
 * shared media folder of that sound type, adds it to the MediaStore and makes it the default.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.dalvovik.acc.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.dalvovik.acc.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.dalvovik.acc.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalvovik.acc.SetRingtoneService.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.dalvovik.acc.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.dalvovik.acc.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, which also picks the Ringtones folder and
        // sets only IS_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copy(openTrack(item, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Each of the three known types sets exactly one of these flags. Any other type sets
            // all three false, while getDirectoryName still places the file in Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            Uri uri = getContentResolver().insert(table, values);
            // When insert returns no row, a row already holding this path is looked up and given
            // the same values. Without this, setting the same file twice could end with no URI.
            if (uri == null) uri = updateRow(table, file, values);
            if (uri == null) throw new IOException("The media store added no row for " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException e) {
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /** The row of the table for the file, given the values; null if it holds none. */
    private Uri updateRow(Uri table, File file, ContentValues values) {
        // Matches on the DATA column, which holds the absolute path written above. If several rows
        // match, only the first one is updated and returned.
        try (Cursor cursor = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
            getContentResolver().update(uri, values, null, null);
            return uri;
        }
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            // A non-empty folder is prefixed to the asset path, e.g. folder tracks and uri a.mp3
            // open tracks/a.mp3. A null or empty folder opens the uri as is.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        return new URL(item.uri).openStream();
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The input is declared as a resource, so both it and the output file are closed even when
     * reading or writing fails.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
