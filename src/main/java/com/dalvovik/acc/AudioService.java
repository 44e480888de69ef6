/*
 * Runs one MediaPlayer at a time over the tracks of a Playlist, driven by start intents and by the
 * player's prepared, completion and error callbacks. Each track start releases the old player, so
 * callbacks are matched against the current player and stale ones are ignored. A PLAY intent
 * naming another playlist is parked as pending. The service fires the screen's load PendingIntent
 * and starts playback only when a playlist manager reports that playlist through onPlaylistLoaded
 * or onPlaylistExpanded. Changes of state, track, text and position, and errors, go out as local
 * broadcasts.
 */
package com.dalvovik.acc;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it (ServiceBinder), hand it
 * their playlist and start it with the actions of getPlayAction(), getPauseAction() ...; it reports
 * its state, position, track and errors with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {Preparing, Stopped, Playing, Paused}

    private static final String ACTION_PLAY = "com.dalvovik.acc.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dalvovik.acc.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dalvovik.acc.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.dalvovik.acc.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.dalvovik.acc.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.dalvovik.acc.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dalvovik.acc.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvovik.acc.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.dalvovik.acc.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dalvovik.acc.extra.PLAYLIST_LOAD_INTENT";

    /** The running service, for the playlist managers' static calls. */
    private static AudioService runningService;

    /** Errors in a row; the screens reset it when they start playback. */
    public int errorCount;

    /**
     * Bound to the main looper, so playlist-ready notifications from any thread are applied on the
     * thread that runs onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private boolean prepared;
    private boolean shuffleOnPlay;
    private int playerType;
    // a PLAY intent (autoplay after a download) waiting for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * -1 means no track was asked for; play(int) then falls back to the current track or the
     * first.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    /** Called by a playlist manager when it has read a playlist from its file. */
    public static void onPlaylistLoaded(Playlist loaded) {
        onPlaylistReady(loaded);
    }

    /** Called by a playlist manager when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistReady(expanded);
    }

    /**
     * Does nothing when no service runs; the id is compared inside the posted task, so a stop or a
     * newer PLAY that cleared or replaced pendingPlaylistId before the task runs cancels it.
     */
    private static void onPlaylistReady(final Playlist ready) {
        final AudioService service = runningService;
        if (service != null && ready != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(ready.playlistId)) {
                        service.setPlaylist(ready);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static playlist callbacks; onDestroy clears it only if no newer
        // instance has replaced it.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        // If the process is killed, the service is not restarted unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a new playback order is made each time a track is started with PLAY. */
    public void setShuffleOnPlay(boolean shuffleOnPlay) {
        this.shuffleOnPlay = shuffleOnPlay;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Whether the current track is loaded in the player (its duration and position are known). */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the current track is read over the network. */
    public boolean isStreaming() {
        // Any non-asset track counts, downloadable files included.
        return currentItem != null && !currentItem.isLocalAsset();
    }

    /** @return the position in ms, or -1 if no track is loaded */
    public int getCurrentPosition() {
        // Guarded by prepared, because player is null after releasePlayer and has no known
        // position before onPrepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return the duration in ms, or -1 if unknown (no track loaded, live stream) */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        if (currentItem != null) {
            return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        }
        // Before any track starts, a PLAY waiting for its playlist supplies its TITLE extra as the
        // text.
        return pendingTitle != null ? pendingTitle : "";
    }

    public void seekTo(int millis) {
        if (prepared) {
            // Does nothing until prepared; the broadcast carries the requested position, not one
            // read back from the player.
            player.seekTo(millis);
            Intent intent = newBroadcast("com.dalvovik.acc.broadcast.POSITION_CHANGED");
            intent.putExtra("com.dalvovik.acc.extra.SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Ignored without a playlist; the getters below then report OFF and SEQUENTIAL.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    private void play(Intent intent) {
        // Defaults to PlayerType.STREAM; within this class it is only echoed in state broadcasts.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null id means the held playlist; a different id defers playback, e.g. holding playlist
        // a and getting b parks b's index and title and fires the load intent.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            // not the playlist the service holds: have the screen's manager load it, play it then
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent can never deliver the playlist, so the request is
                    // dropped; with no load intent at all, the request waits for any manager to
                    // report that id.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        // Any direct play supersedes a parked request, even when the playlist then turns out
        // empty.
        pendingPlaylistId = null;
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An index out of range, such as the default -1, falls back to the current index if
            // valid, else 0; e.g. -1 with current index 3 in a 5-track list plays track 3.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Asking for the track already loaded (same type and uri) only updates the current index
        // and resumes it when paused; a Preparing or Playing track is not restarted.
        if (state != PlayerState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        if (shuffleOnPlay) {
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
        startTrack(index);
    }

    private void pause() {
        // Ignored unless Playing, so a pause during Preparing does not keep the track from
        // starting once prepared.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        pendingPlaylistId = null;
        setState(PlayerState.Stopped);
        // currentItem is kept, so the now-playing text still names the last track after stopping.
        stopSelf();
    }

    private void next() {
        if (playlist != null) {
            // A skip passes MANUAL; when moveToNext refuses, playback stops and the service ends.
            if (playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    private void previous() {
        if (playlist != null) {
            // at the start of the list (no repeat) the current track starts again
            playlist.moveToPrevious();
            // If moving back leaves no valid index, nothing is restarted and the current player
            // keeps its state.
            if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                startTrack(playlist.getCurrentIndex());
            }
        }
    }

    private void startTrack(int index) {
        // Releasing first makes later callbacks of the old player fail the mediaPlayer == player
        // check, and resets prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The track and text broadcasts go out before the data source is set, so they are sent
        // even for a track that then fails.
        broadcastManager.sendBroadcast(newBroadcast("com.dalvovik.acc.broadcast.TRACK_CHANGED"));
        Intent textIntent = newBroadcast("com.dalvovik.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.dalvovik.acc.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isLocalAsset()) {
                // Asset uris are relative to the playlist's assetFolder inside the app's assets.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.assetFolder + "/" + currentItem.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // The caller owns the descriptor and may close it once setDataSource has
                    // returned, as MediaPlayer's contract allows.
                    descriptor.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // Preparing is broadcast before prepareAsync; onPrepared then moves on to Playing.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures are treated like a player error.
            onTrackFailed();
        }
    }

    /** Goes on with the next track, or stops once every track of the list has failed in a row. */
    private void onTrackFailed() {
        // The count bounds the chain of failures, since startTrack may fail again at once and call
        // back here; e.g. with 3 tracks, failures 1 and 2 move on, and the third reaches 3, which
        // is not below the size, and stops.
        errorCount++;
        // Built before moving on, so it names the track that failed.
        String message = getString(R.string.error_unable_to_play, getNowPlayingText());
        if (errorCount < playlist.size() && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            sendError(message);
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
            // Here the Stopped state is broadcast before the error; on the other path the error
            // precedes the next track's broadcasts.
            sendError(message);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            // A successful start ends a failure run.
            errorCount = 0;
            prepared = true;
            player.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            errorCount = 0;
            if (playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
                startTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            onTrackFailed();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player.
        prepared = false;
    }

    /** Sets and broadcasts the state. */
    private void setState(PlayerState newState) {
        // Broadcast on every call, even when the state is unchanged, together with the player type
        // of the last PLAY intent.
        state = newState;
        Intent intent = newBroadcast("com.dalvovik.acc.broadcast.STATE_CHANGED");
        intent.putExtra("com.dalvovik.acc.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast("com.dalvovik.acc.broadcast.ERROR");
        intent.putExtra("com.dalvovik.acc.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // IntentFilter matching needs each category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
