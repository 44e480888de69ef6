package com.dalvovik.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The host's MediaStore: keeps the inserted rows and answers their MIME type. */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter("com.dalvovik.acc.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dalvovik.acc.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void setAsSound(String fileName, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(fileName, "Silence One", "", AudioItem.TrackType.ASSET));
        intent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_FOLDER", "Audio445334");
        intent.putExtra("com.dalvovik.acc.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() {
        setAsSound("track1.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.dalvovik.acc.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        ContentValues row = media.rows.get((int) ContentUris.parseId(ringtone) - 1);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Ringtones", copy.getParentFile().getName());
        assertEquals(444, copy.length());
    }

    @Test
    public void missingTrackSendsError() {
        setAsSound("missing.wav", RingtoneManager.TYPE_ALARM);

        assertEquals("com.dalvovik.acc.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).hasExtra("com.dalvovik.acc.SetRingtoneService.ERROR_MESSAGE"));
    }
}
