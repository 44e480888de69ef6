/*
 * Drives AudioService under Robolectric with start intents, then checks the state it reports and
 * the local broadcasts it sends. setUp gives each media source a 10 s length, or no media info for
 * one resource-named file while remoteFileFails is set. It also records the state, position and
 * error broadcasts as strings, builds a playlist from resource arrays and hands it to a freshly
 * created service. Each send passes an action, and a track index where there is one, as a start
 * command, then idles the main looper so the service's posted work is done before the asserts.
 * Looper time drives the shadow player, so idling for a span moves the position forward and lets
 * tracks finish.
 */
package com.dalvovik.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Length in ms that the provider gives each track. Tests idle for TRACK_MILLIS + 1000 so that
     * a track is sure to complete.
     */
    private static final int TRACK_MILLIS = 10000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds one string per broadcast, in arrival order: the state name, "at <ms>" for a position,
     * or "error <message>". Tests compare the whole list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Start id for each command. The prefix increment gives 1, 2, 3 and so on across sends.
     */
    private int commandId;
    /**
     * The provider reads this at every lookup, so setting it before a play changes what the next
     * prepare of that file gets.
     */
    private boolean remoteFileFails;

    @Before
    public void setUp() {
        // every track of the screen plays for 10 s; a test can make the remote file unknown to the player
        final String remoteFile = context.getString(R.string.local_file_url);
        // Returns null info only for the named file, and only while the flag is set. Every other
        // source gets a 10000 ms length and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return source.equals(DataSource.toDataSource(remoteFile)) && remoteFileFails
                        ? null : new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        // A single receiver takes all three actions and tells them apart by suffix in onReceive.
        IntentFilter filter = new IntentFilter("com.dalvovik.acc.broadcast.STATE_CHANGED");
        filter.addAction("com.dalvovik.acc.broadcast.POSITION_CHANGED");
        filter.addAction("com.dalvovik.acc.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // Any action that is neither a state nor a position change is taken as the error
                // action. A -1 marks a missing position extra.
                if (action.endsWith("STATE_CHANGED")) {
                    broadcasts.add(intent.getStringExtra("com.dalvovik.acc.extra.STATE"));
                } else if (action.endsWith("POSITION_CHANGED")) {
                    broadcasts.add("at " + intent.getIntExtra("com.dalvovik.acc.extra.SEEK_POSITION", -1));
                } else {
                    broadcasts.add("error " + intent.getStringExtra("com.dalvovik.acc.extra.ERROR_MESSAGE"));
                }
            }
        }, filter);

        // Parallel resource arrays give one track per index. The file key and owner class name are
        // set before the tracks are added and the playlist is built.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.fileKey = "Audio445334/playlist_870229_739462_445334";
        builder.ownerClassName = "com.dalvovik.acc.Audio445334";
        playlist = builder.fromResources(context, R.array.Audio445334_track_files, R.array.Audio445334_track_titles,
                R.array.Audio445334_track_descriptions, R.array.Audio445334_track_types).build();

        // Only onCreate has run so far. Each send later delivers onStartCommand to this same
        // instance.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    /**
     * A negative index leaves out both track extras, as pause, next, previous and stop need. The
     * idle afterwards runs what the command posted to the main looper.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
        }
        controller.withIntent(intent).startCommand(0, ++commandId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(action, -1);
    }

    /**
     * Maps the service's current item back to its index in the test's playlist.
     */
    private int playing() {
        return playlist.indexOf(service.getCurrentItem());
    }

    @Test
    public void playsPausesResumesSeeksAndStopsATrack() {
        // Binding must hand back a ServiceBinder whose reference points at this very service
        // instance.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(
                new Intent("com.dalvovik.acc.audio.action.START", null, context, AudioService.class));
        assertSame(service, binder.serviceRef.get());

        send("com.dalvovik.acc.audio.action.PLAY", 1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Silence Two", service.getNowPlayingText());
        assertEquals(TRACK_MILLIS, service.getDuration());
        // Three seconds of looper time move the shadow player's position by 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3000, service.getCurrentPosition());

        // While paused, the position stays at 3000 although two more seconds pass.
        send(service.getPauseAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3000, service.getCurrentPosition());
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // Seeking is called directly, not by intent. The idle lets the seek finish, and that
        // finish is what produces the "at 8000" broadcast.
        service.seekTo(8000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8000, service.getCurrentPosition());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
        // Only the first play broadcasts Preparing; resuming from pause goes straight to Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "at 8000", "Stopped"), broadcasts);
    }

    @Test
    public void nextAndPreviousFollowTheOrderAndTheRepeatMode() {
        // With the default repeat mode, two nexts from track 0 reach track 2, and a third next
        // stops playback.
        send(service.getPlayAction(), 0);
        send(service.getNextAction());
        send(service.getNextAction());
        assertEquals(2, playing());
        send(service.getNextAction());
        assertTrue(service.isStopped());

        // ALL_TRACKS wraps in both directions: next from 2 gives 0, and previous from 0 gives 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        send(service.getNextAction());
        assertEquals(0, playing());
        send(service.getPreviousAction());
        assertEquals(2, playing());

        // repeat one: the finished track starts again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Idling past the track's end lets its completion fire under ONE_TRACK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 1000));
        assertEquals(2, playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnce() {
        // The shuffled order is drawn with index 1 current, and that index is expected to play
        // first.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        send(service.getPlayAction(), 1);
        played.add(playing());
        // tracks that end go on with the next one of the order, then playback stops
        for (int i = 0; i < 3; i++) {
            // Each pass idles past one track's end. Passes 1 and 2 find the next track playing;
            // pass 3 finds playback stopped and records nothing, giving three entries.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 1000));
            if (service.isPlaying()) {
                played.add(playing());
            }
        }
        assertEquals(1, (int) played.get(0));
        assertEquals(3, played.size());
        assertTrue(played.containsAll(Arrays.asList(0, 1, 2)));
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatFailsIsCountedAndSkipped() {
        // The flag is set before playing track 2, so that track's source has no media info. With
        // ALL_TRACKS the service then goes on to track 0.
        remoteFileFails = true;
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // the failure was counted; the count starts again once the next track plays
        assertEquals(0, service.errorCount);
        assertEquals(0, playing());
        assertTrue(service.isPlaying());
        // The error is the first broadcast, before any state change, and it names the title of the
        // failing track.
        assertEquals("error Unable to play Downloadable Silence", broadcasts.get(0));
    }

    @Test
    public void tracksThatPlayBeforeTheyDropDoNotStopTheService() {
        // every track drops after a second of playing; each drop follows a track that started well
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 0);
        // Five seconds span several of these drops, and the service must still be playing at the
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(service.isPlaying());
    }

    @Test
    public void anAutoplayIntentHasItsPlaylistLoadedFirst() {
        // With no playlist set, the play intent cannot be served at once. It carries the playlist
        // id, a title and a PendingIntent that starts the playlist manager's LOAD action.
        service.setPlaylist(null);
        Intent load = new Intent("com.dalvovik.acc.Audio445334.PlaylistManager.action.LOAD")
                .setClassName(context, "com.dalvovik.acc.Audio445334_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", 1);
        play.putExtra("com.dalvovik.acc.extra.PLAYLIST_ID", playlist.playlistId);
        play.putExtra("com.dalvovik.acc.extra.TITLE", "Silence Two");
        play.putExtra("com.dalvovik.acc.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
        // Unlike send, no looper idle runs here. The started LOAD service is checked as it stands
        // after onStartCommand.
        controller.withIntent(play).startCommand(0, 1);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // The static callback hands the loaded playlist over. After the idle, the service has
        // adopted it and is playing the index the intent asked for.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playing());
        assertTrue(service.isPlaying());
    }
}
