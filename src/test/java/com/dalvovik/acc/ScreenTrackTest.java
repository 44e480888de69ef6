/*
 * Exercises the per-row track actions: context group 6 for track info, groups 1 to 3 for ringtone,
 * notification and alarm, group 4 for sharing a track, plus the share option item. Dialog checks
 * go through shown(), which requires the latest dialog to be showing and owned by the current
 * activity, so after a recreate the activity field has to be replaced first. The nested
 * MediaProvider is registered under the authority media so that RingtoneManager can store and
 * resolve copied tracks; SetRingtoneServiceTest uses it as well.
 */
package com.dalvovik.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info, setting a sound and sharing, on each screen, through its context and option menus. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackTest extends ScreenFixture {
    public ScreenTrackTest(Class<? extends Activity> screen) {
        super(screen);
    }

    private AudioItem row(int index) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
                .getAdapter()).getItem(index);
    }

    /** The first row that is a live stream, or -1. */
    private int streamRow() {
        // Stops at the first index where row() gives null, so it relies on the adapter's getItem
        // returning null past the last row rather than throwing.
        for (int i = 0; row(i) != null; i++) {
            if (row(i).type.isLiveStream()) {
                return i;
            }
        }
        return -1;
    }

    /** Picks the item of a context-menu group on a row, as the host delivers it. */
    private void contextItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Runs the services after each pick, so loads, downloads and copies started by the item
        // are finished before the test reads the result.
        host.runServices();
    }

    /** A text of the dialog the current screen shows. */
    private String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The owner check rejects a dialog left over from the activity that existed before a
        // recreate.
        assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == activity);
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Write-settings access is an app op rather than a runtime permission, so the test switches
     * its mode, and MODE_ERRORED makes the app see no access.
     */
    private void setCanWriteSettings(boolean allowed) {
        ((AppOpsManager) activity.getSystemService(Activity.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void trackInfoShowsStreamStatsOrToastOrTagsAndSurvivesRecreate() {
        int stream = streamRow();
        if (stream != -1) {
            // On a stream row, group 6 fetches stats from the host's server at /7.html, so
            // removing that context below makes the same item fail with a toast.
            contextItem(6, stream);
            assertTrue(shown(R.id.title_text).contains("Local Song"));
            assertTrue(shown(R.id.shoutcast_text).length() > 0);
            // the stats request fails (a stopped server fails the same way, but other test runs may take the port)
            server.removeContext("/7.html");
            contextItem(6, stream);
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
        // Maps every file descriptor to the single key asset, so the tags added below are found
        // whichever asset track the info task opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextItem(6, 0);
        // The info dialog opened by the pick has to come back after the recreate, filled with the
        // tags read from the asset.
        activity = controller.recreate().get();
        host.runServices();
        // Robolectric's activity shadow keeps the managed dialogs itself (prepared once, never restored):
        // show the track info dialog as the platform restores it
        activity.showDialog(2);
        assertEquals(row(0).title, shown(R.id.title_text));
        assertEquals("The Artist", shown(R.id.artist_text));
        assertEquals("The Album", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        assertEquals(row(0).description, shown(R.id.description_text));
    }

    @Test
    public void trackInfoLoadRestoredBeforeThePlaylistLoadsEndsInTheInfoDialog() {
        // Captured before the recreate, so the expected title does not depend on the new
        // activity's playlist, which loads only when the services run.
        AudioItem first = row(0);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        // Picks the item without running the services, so the info load is still pending when the
        // activity is recreated.
        activity.onContextItemSelected(item);
        activity = controller.recreate().get();
        // the loading dialog restored as the platform does, before the services (an expandable playlist's load) run
        activity.showDialog(3);
        host.runServices();
        assertEquals(first.title, shown(R.id.title_text));
    }

    /**
     * The host's MediaStore: keeps the inserted rows, answers their MIME type (RingtoneManager asks) and, like the
     * platform's, adds no second row for a path, nor any row when full.
     */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        boolean full;

        /**
         * Returns the 1-based row number of the path, which is also the id at the end of the URIs
         * insert returns, or 0 when the path is absent.
         */
        private int find(String path) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(path)) return i + 1;
            }
            return 0;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // A new row's id is the list size after adding it, so ids run 1, 2, 3; because delete
            // removes nothing, an id always stays matched to the same list slot.
            if (full || find(values.getAsString(MediaStore.MediaColumns.DATA)) > 0) return null;
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // Ids are 1-based, so id 1 reads rows.get(0); an id that insert never returned throws
            // IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
            // Only the first selection argument is matched, as a path; the projection, selection
            // text and order are ignored, and a known path yields one row that holds its id.
            if (a != null && find(a[0]) > 0) cursor.addRow(new Object[] {find(a[0])});
            return cursor;
        }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) {
            // Merges the new values into the stored row and reports one row changed whatever the
            // selection.
            rows.get((int) ContentUris.parseId(u) - 1).putAll(v);
            return 1;
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePermissionPaths() {
        // Registers the provider under the authority media, which the MediaStore content URIs use.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        setCanWriteSettings(false);
        // With write access refused, group 1 first shows a dialog whose positive button opens the
        // manage-write-settings screen for a result.
        contextItem(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent manage = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, manage.getAction());
        setCanWriteSettings(true);
        // Coming back from settings with access granted leads to a storage permission request with
        // code 1, and granting it through onRequestPermissionsResult lets the ringtone set go on.
        shadowOf(activity).receiveResult(manage, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.runServices();
        contextItem(2, 0);
        contextItem(3, 0);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // For each type, the default URI's id indexes the provider's rows 1-based, the same way
        // getType does, and the row must carry that type's flag and point at the copied file.
        for (int i = 0; i < 3; i++) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            ContentValues copy = media.rows.get((int) ContentUris.parseId(uri) - 1);
            assertTrue(copy.getAsBoolean(flags[i]));
            assertEquals(444, new File(copy.getAsString(MediaStore.MediaColumns.DATA)).length());
        }
    }

    @Test
    public void shareTrackOrScreenSendsText() {
        contextItem(4, 0);
        assertTrue(sent().contains(row(0).title));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertTrue(sent().length() > 0);
    }

    /**
     * Accepts either a bare send intent or one wrapped in a chooser, which it unwraps through
     * EXTRA_INTENT. It takes the next started activity, so calls have to come in the order the
     * activities were started.
     */
    private String sent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
