/*
 * Tests the screen-specific PlaylistManager subclasses by calling onHandleIntent directly on the
 * test thread and reading the local broadcasts they send. listen registers for the five broadcast
 * actions of one screen prefix, and lastBroadcast idles the main looper before returning the
 * newest one. The cases are a save-then-load round trip, a load of a missing file, a load rejected
 * by file age, and expansion of a remote playlist entry served by a local HTTP server. Playlist's
 * building and its next and previous moves are also checked. Each manager class keeps its playlist
 * in static state, which tests set before a save and read after a load or expansion.
 */
package com.dalvovik.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for the extras of every screen's manager. Action names carry the screen name, but
     * extras do not.
     */
    private static final String EXTRA = "com.dalvovik.acc.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Each action has the form com.dalvovik.acc.<screen>.PlaylistManager.broadcast.<NAME>.
     */
    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction("com.dalvovik.acc." + screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * LocalBroadcastManager delivers on the main looper, so the idle must come first. With nothing
     * received, get throws IndexOutOfBoundsException.
     */
    private Intent lastBroadcast() {
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * The intent has no component; it is only handled by passing it straight to onHandleIntent.
     */
    private static Intent action(String screen, String action, String filename) {
        Intent intent = new Intent("com.dalvovik.acc." + screen + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * The file key and owner class name are set after the tracks are added and before build.
     */
    private Playlist screen445521() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                R.array.Audio445521_track_files, R.array.Audio445521_track_titles,
                R.array.Audio445521_track_descriptions, R.array.Audio445521_track_types);
        builder.fileKey = "Audio445521/playlist_870229_739462_445521";
        builder.ownerClassName = "com.dalvovik.acc.Audio445521";
        return builder.build();
    }

    @Test
    public void loadAfterSaveGivesTheSameTracksBack() {
        listen("Audio445334");
        Audio445334_PlaylistManager manager = Robolectric.buildService(Audio445334_PlaylistManager.class).create().get();
        Playlist saved = screen445521();
        // SAVE writes the static current playlist. Here that is screen 445521's playlist, so the
        // loaded one must carry that screen's owner class name and asset folder.
        Audio445334_PlaylistManager.setCurrentPlaylist(saved);
        manager.onHandleIntent(action("Audio445334", "SAVE", "Audio445334_playlist.json"));
        assertEquals("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());

        // Clearing the static playlist first means the one read back can only have come from the
        // file.
        Audio445334_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Audio445334_PlaylistManager.createLoadIntent(context, "Audio445334_playlist.json"));

        Intent loaded = lastBroadcast();
        assertEquals("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("com.dalvovik.acc.Audio445521", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio445334_PlaylistManager.readStatus(manager));
        Playlist back = Audio445334_PlaylistManager.getCurrentPlaylist();
        assertTrue(back.size() > 0);
        assertTrue(back.matchesObject(saved));
        assertEquals("Audio445521", back.assetFolder);
    }

    @Test
    public void loadOfMissingFileBroadcastsNotFound() {
        listen("Audio445519");
        Audio445519_PlaylistManager manager = Robolectric.buildService(Audio445519_PlaylistManager.class).create().get();
        // Nothing was saved under this name in this test, so the load must report NOT_FOUND.
        manager.onHandleIntent(Audio445519_PlaylistManager.newLoadIntent(context, "Audio445519_playlist.json"));

        Intent notLoaded = lastBroadcast();
        assertEquals("com.dalvovik.acc.Audio445519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfOldFileIsStale() {
        listen("Audio445527");
        Audio445527_PlaylistManager manager = Robolectric.buildService(Audio445527_PlaylistManager.class).create().get();
        Audio445527_PlaylistManager.setSharedPlaylist(screen445521());
        manager.onHandleIntent(action("Audio445527", "SAVE", "Audio445527_playlist.json"));
        // The file is dated 2 × 86400000 = 172800000 ms back, and the load allows 86400000 ms.
        // Being a day past the limit, it is reported STALE.
        assertTrue(context.getFileStreamPath("Audio445527_playlist.json")
                .setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        Intent load = action("Audio445527", "LOAD", "Audio445527_playlist.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        manager.onHandleIntent(load);

        Intent notLoaded = lastBroadcast();
        assertEquals("com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesTheRemotePlaylistOfTheScreen() throws Exception {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(R.array.Audio445523_track_files);
        String[] types = resources.getStringArray(R.array.Audio445523_track_types);
        // The first track typed "playlist" is the remote entry. Its URL's port and path decide
        // where the local server answers, so the manager's fetch reaches it.
        int remote = java.util.Arrays.asList(types).indexOf("playlist");
        URL url = new URL(files[remote]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            // Two entries: a live one with length -1 and an absolute URL, then a 120 s one whose
            // relative name must be resolved against the playlist URL.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Local Radio\nhttp://127.0.0.1:9/radio\n#EXTINF:120,Song\nsong.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            listen("Audio445523");
            assertTrue(Playlist.isExpandable(context, R.array.Audio445523_track_types, R.array.Audio445523_track_files));
            Audio445523_PlaylistManager manager = Robolectric.buildService(Audio445523_PlaylistManager.class).create().get();
            Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
            seed.fileKey = "Audio445523/playlist_870229_739462_445523";
            seed.ownerClassName = "com.dalvovik.acc.Audio445523";
            // The seed playlist has only its keys and no tracks.
            Audio445523_PlaylistManager.setCurrentPlaylist(seed.build());
            // the player waits for this screen's playlist: it must be handed the expanded one
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            // The player gets a play intent naming this screen's playlist id while it has no
            // playlist. It is later checked to hold the exact instance expansion produced.
            player.withIntent(new Intent(player.get().getPlayAction()).putExtra("com.dalvovik.acc.extra.PLAYLIST_ID", seed.ownerClassName)).startCommand(0, 1);

            Intent expand = action("Audio445523", "EXPAND", "Audio445523_playlist.json");
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio445523_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio445523_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio445523_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio445523_track_types);
            // Asking to save after expanding is what makes the status SAVED rather than only
            // expanded.
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            manager.onHandleIntent(expand);

            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("com.dalvovik.acc.Audio445523.PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
            assertEquals(PlaylistStatus.SAVED, Audio445523_PlaylistManager.getStatus(manager));
            Playlist expanded = Audio445523_PlaylistManager.getCurrentPlaylist();
            // The playlist entry is replaced by its two fetched entries, in its place. For
            // example, 3 resource tracks with one playlist entry at index 1 give 4 tracks, with
            // the fetched ones at 1 and 2.
            assertEquals(files.length + 1, expanded.size());
            AudioItem radio = expanded.getItem(remote);
            assertEquals("Local Radio", radio.title);
            assertTrue(radio.type.isLiveStream());
            AudioItem song = expanded.getItem(remote + 1);
            assertEquals(new URL(url, "song.mp3").toString(), song.uri);
            assertTrue(song.isDownloadable());
            assertEquals("Audio445523", expanded.assetFolder);
            assertSame(expanded, player.get().getPlaylist());
            // The server is stopped with no delay in finally, even when an assertion fails.
            player.destroy();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void playlistFromArraysHasTheTracksInOrder() {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(R.array.Audio445521_track_files);
        String[] titles = resources.getStringArray(R.array.Audio445521_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Audio445521_track_descriptions);
        String[] types = resources.getStringArray(R.array.Audio445521_track_types);
        Playlist playlist = screen445521();

        // Each item mirrors the four parallel arrays at the same index, with the type's value
        // equal to the type string.
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(files[i], item.uri);
            assertEquals(titles[i], item.title);
            assertEquals(descriptions[i], item.description);
            assertEquals(types[i], item.type.value);
        }
        assertTrue(playlist.getItem(0).isLocalAsset());
    }

    @Test
    public void repeatAndShuffleGiveTheNextAndPreviousIndex() {
        Playlist playlist = screen445521();
        int last = playlist.size() - 1;

        // With repeat off, next from the last track returns false and leaves the index unchanged.
        // ALL_TRACKS then wraps next to 0 and previous back to the last, and ONE_TRACK with a
        // COMPLETED reason stays on the same index while returning true.
        playlist.setCurrentIndex(last);
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(last, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(last, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // The shuffled order is drawn with index 1 current. Walking next until it returns false
        // must visit every index exactly once, starting at 1.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        List<Integer> visited = new ArrayList<>();
        visited.add(1);
        while (playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(playlist.size(), visited.size());
        Set<Integer> distinct = new HashSet<>(visited);
        assertEquals(playlist.size(), distinct.size());
        // Previous retraces the visited indexes in reverse. At the first one it returns false, and
        // the current item is still set.
        for (int i = visited.size() - 2; i >= 0; i--) {
            assertTrue(playlist.moveToPrevious());
            assertEquals((int) visited.get(i), playlist.getCurrentIndex());
        }
        assertFalse(playlist.moveToPrevious());
        assertNotNull(playlist.getCurrentItem());
    }
}
