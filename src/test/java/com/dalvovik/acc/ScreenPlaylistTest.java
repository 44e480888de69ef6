/*
 * Covers the playlist refresh option and the offline-copy actions. Each action is sent straight to
 * the activity's context-menu handler through a fake item, whose group id selects the action and
 * whose item id carries the row. Judged by what each test asserts, group 11 plays and caches, 12
 * downloads, 13 cancels, 18 clears progress and 19 deletes the copy.
 */
package com.dalvovik.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Refreshing the playlist and the offline copies (context groups 11-19) on the six screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaylistTest extends ScreenFixture {
    public ScreenPlaylistTest(Class<? extends Activity> screen) {
        super(screen);
    }

    private RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The row of the first track the cache can download. */
    private int downloadable() {
        PlaylistAdapter adapter = (PlaylistAdapter) rows().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).isDownloadable()) return i;
        }
        // Fails the test instead of skipping it, so every screen must offer at least one track
        // that isDownloadable accepts.
        throw new AssertionError("no downloadable track on " + screen.getSimpleName());
    }

    private String uri(int row) {
        return ((PlaylistAdapter) rows().getAdapter()).getItem(row).uri;
    }

    /**
     * Unlike the helper in ScreenTrackTest, this one does not run the services, so each caller
     * decides when queued work runs.
     */
    private void context(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() {
        // Only Audio445523 offers refresh; on the other screens the test only checks that the
        // options menu lacks the item.
        if (screen != Audio445523.class) {
            assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
            return;
        }
        File saved = activity.getFileStreamPath("Audio445523_playlist.json");
        // The saved playlist must already exist, and it is deleted so that the exists() check
        // below proves the refresh wrote it again.
        assertTrue(saved.delete());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.runServices();
        assertEquals("Remote Silence", ((TextView) rows().getChildAt(2).findViewById(R.id.title)).getText());
        assertEquals(3, rows().getChildCount());
        assertTrue(saved.exists());
    }

    @Test
    public void downloadsThenDeletesTheCachedFile() {
        int row = downloadable();
        String uri = uri(row);
        context(12, row);
        host.runServices();
        File cached = new File(host.cacheService.getCachedPath(uri));
        assertTrue(cached.exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getItem(uri).state);
        context(19, row);
        host.runServices();
        assertFalse(cached.exists());
        assertFalse(host.cacheService.isCached(uri));
    }

    @Test
    public void playAndCachePlaysTheTrackOnceDownloaded() {
        int row = downloadable();
        context(11, row);
        host.runServices();
        assertTrue(host.cacheService.isCached(uri(row)));
        assertTrue(host.audioService.isPlaying());
        assertEquals(uri(row), host.audioService.getCurrentItem().uri);
    }

    @Test
    public void cancelsTheQueuedDownloadAndClearsProgress() {
        int row = downloadable();
        String uri = uri(row);
        // Progress is preset to 5000, so the final check shows that group 18 reset it to 0 rather
        // than that it was never set.
        host.cacheService.setProgress(uri, 5000);
        context(12, row);
        // Cancel follows the download with no services run in between, so the download is still
        // queued when it is cancelled.
        context(13, row);
        Intent intent;
        // Drains the started-service intents in order until the cancel intent, skipping earlier
        // ones such as the download start; if no cancel was sent, the queue runs out,
        // getNextStartedService gives null, and getAction throws.
        do {
            intent = shadowOf(host.app).getNextStartedService();
        } while (!"com.dalvovik.acc.FileDownloader.action.CANCEL".equals(intent.getAction()));
        assertEquals(uri, intent.getStringExtra("com.dalvovik.acc.extra.FROM_URI"));
        context(18, row);
        assertEquals(0, host.cacheService.getItem(uri).progress);
    }

    @Test
    public void cacheSyncUnpinsACopyGoneFromStorageWhenTheCacheConnects() {
        int row = downloadable();
        context(12, row);
        host.runServices();
        assertTrue(new File(host.cacheService.getCachedPath(uri(row))).delete());
        // Stopping and starting again reconnects the cache service, and on that connection the
        // copy deleted from storage must be unpinned.
        controller.pause().stop().start();
        host.runServices();
        assertFalse(host.cacheService.isCached(uri(row)));
    }
}
