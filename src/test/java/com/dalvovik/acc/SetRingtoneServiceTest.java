package com.dalvovik.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service's error path; setting sounds through the screens is in ScreenTrackTest. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void missingTrackSendsError() {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.dalvovik.acc.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dalvovik.acc.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET));
        intent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_FOLDER", "Audio445334");
        intent.putExtra("com.dalvovik.acc.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("com.dalvovik.acc.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).hasExtra("com.dalvovik.acc.SetRingtoneService.ERROR_MESSAGE"));
    }
}
