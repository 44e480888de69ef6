/*
 * Runs SetRingtoneService directly on the test thread and collects the local broadcasts it answers
 * with. The three cases are a missing asset, a track set twice, and a media store that adds no
 * row. Each set() call registers a receiver for both result actions, creates the service, calls
 * onHandleIntent itself, idles the main looper, and only then removes the receiver.
 */
package com.dalvovik.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service's error paths and the media store's rows; setting sounds through the screens is in ScreenTrackTest. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String ERROR = "com.dalvovik.acc.SetRingtoneService.ERROR";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Sets an asset of Audio445334 as a sound and returns the broadcasts that answer. */
    private List<Intent> set(String asset, int type) {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.dalvovik.acc.SetRingtoneService.RINGTONE_SET");
        filter.addAction(ERROR);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(asset, "Track", "", AudioItem.TrackType.ASSET));
        intent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_FOLDER", "Audio445334");
        intent.putExtra("com.dalvovik.acc.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly bypasses the IntentService worker thread, so all the
        // work is done when the call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a handler on the main thread, so without this
        // idle the list would still be empty when the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return broadcasts;
    }

    @Test
    public void missingTrackSendsError() {
        List<Intent> broadcasts = set("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(ERROR, broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).hasExtra("com.dalvovik.acc.SetRingtoneService.ERROR_MESSAGE"));
    }

    @Test
    public void aTrackSetAgainKeepsItsMediaStoreRow() {
        // The second set of the same asset must still answer RINGTONE_SET, reuse the first row so
        // the default ringtone URI ends in id 1, and leave a single row, because insert refuses a
        // path it already holds.
        ScreenTrackTest.MediaProvider media = Robolectric.setupContentProvider(ScreenTrackTest.MediaProvider.class, "media");
        set("track1.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals("com.dalvovik.acc.SetRingtoneService.RINGTONE_SET",
                set("track1.wav", RingtoneManager.TYPE_RINGTONE).get(0).getAction());

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // Written to tolerate null, so a missing default ringtone fails as an assertion mismatch
        // rather than a NullPointerException.
        assertEquals("1", uri == null ? null : uri.getLastPathSegment());
        assertEquals(1, media.rows.size());
    }

    @Test
    public void aMediaStoreThatAddsNoRowSendsError() {
        // A full provider makes every insert return null, which the service must report as ERROR
        // without setting any default ringtone.
        Robolectric.setupContentProvider(ScreenTrackTest.MediaProvider.class, "media").full = true;
        assertEquals(ERROR, set("track1.wav", RingtoneManager.TYPE_RINGTONE).get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
