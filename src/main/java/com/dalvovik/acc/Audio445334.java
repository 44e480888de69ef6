/*
 * Shows a fixed set of audio tracks in a RecyclerView, binds to AudioService and
 * AudioCacheService, and sends play, pause, stop, skip and seek requests to the playback service
 * as start-service intents. Local broadcasts come back through AudioServiceReceiver to update the
 * seek bar, buttons and title. They also come through PlaylistManagerReceiver when the playlist
 * manager service has loaded or expanded the playlist. onCreate builds or requests the playlist,
 * onStart binds the services and registers the receivers, and onStop undoes both, so the service
 * fields are live only in between. Context-menu actions set sounds after permission checks, share
 * tracks, show track info or manage cached files.
 */
package com.dalvovik.acc;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acting as the adapter's click and context-menu listener lets PlaylistAdapter hand row taps to
 * onTrackClick and long-presses to onCreateTrackContextMenu. Both work with the track's index in
 * playlist, so adapter rows and playlist positions must stay aligned.
 */
public class Audio445334 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * Constant for the Track Info dialog.
     */
    public static final int DIALOG_TRACKINFO = 2;
    /**
     * Constant for the Getting Track Info progress dialog.
     */
    public static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from the
     * storage-permission request codes 1 to 3, which carry the sound type, so onActivityResult and
     * onRequestPermissionsResult never confuse the two.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Despite its name, this key stores the pending AudioItem as a Parcelable rather than a flag.
     * Its presence on restore marks an interrupted track-info fetch that onCreate treats like an
     * open dialog.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * This key and the next two are written to the activity's own preferences by savePosition, not
     * into the instance-state bundle. updateAdapter reads the list index back to restore the
     * scroll position after a rebuild or relaunch.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Shared-preferences file that holds the shuffle and repeat choices, so they persist across
     * launches. getSavedPlaybackOrder and getSavedRepeatMode read it, and setShuffleMode and
     * setRepeatMode write it.
     */
    public static final String PLAYER_PREFS = "com.dalvovik.acc.AudioActivity";
    private static final String PREF_PLAYLIST_ORDER = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;
    /**
     * Static, so a single reachability helper is shared by every instance of this activity and
     * survives recreation; isParentReachable queries it.
     */
    private static AndromoActivity.ParentReachability parentReachability =
            new AndromoActivity.ParentReachability();
    private int toolbarColor;
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Most callers check it
     * for null because clicks, broadcasts and menu actions can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives. onStop
     * unbinds only when it is true, and onServiceDisconnected clears it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache states with the player. It is started after the cache
     * service connects and cancelled in onStop, so a stale pass cannot redraw a stopped screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its child views and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;
    // used for track info
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo runs, the progress dialog is cancelled or the asset cannot be opened. It is
     * saved across restarts so the fetch can resume.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live-stream URI so a stream already known to fail is not
     * queried again. volatile makes a write from another thread visible to that check on the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager service rather than straight from
     * resources. onRestart only reloads and onStop only saves in that case.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once the service connects or the adapter is refreshed, provided the
     * service is not already busy with this same playlist. Both paths clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retained;
    /**
     * Looked up in onCreate; several methods call recycler.getAdapter directly and so assume
     * onCreate has already run.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Options-menu item whose action view becomes a progress bar while the playlist expands. It is
     * null before the menu exists or when refresh is removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can replay
     * it. It is also saved across restarts so a rotation during expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
     * the playlist is expandable, and restored from saved state.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open; its OK and cancel handlers clear it. onCreate
     * restores it and uses it to choose a zero maximum age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Local view of the tracks. It may be replaced by the service's instance in onServiceConnected
     * or by the manager's list in PlaylistManagerReceiver. The adapter is pointed at the new
     * object each time.
     */
    private Playlist playlist;
    private CacheCallbacks cacheCallbacks;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate fills it once, and the share fallback text uses it to
     * get the app name.
     */
    int appIconRes = -1;
    /**
     * Both are -1 when no sound-setting request is waiting. They carry the request across
     * permission dialogs and the settings screen, and every path that ends the request resets
     * both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Start value until applyColors replaces it; dimColor starts with the same value and is
     * derived from the accent there.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected so onStart does not
     * bind twice. onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries in onCreateTrackContextMenu and the matching
     * handlers in onContextItemSelected, so an entry that is hidden is also ignored if selected.
     */
    private boolean showContextRingtone = true;
    private boolean showContextNotification = true;
    private boolean showContextAlarm = true;
    private boolean showContextShare = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share item as an action and removing it.
     */
    private boolean showShareMenu = true;
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     * This lets showTrackInfo and the asset-failure path remove and show dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once by onServiceConnected or updateAdapter and reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when the playback service binding completes. The service may already hold a playlist
     * from an earlier session, so the callback reconciles it with ours before any autoplay runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance; dereferencing it here gives
            // direct method access instead of intent round trips.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The player strip is painted before the playlist reconciliation below, so it first
            // reflects whatever the service was already doing.
            updatePlayerUi();
            // A paused player on this playlist makes the time display blink, matching what the
            // Paused broadcast does while the screen is open.
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist wins. We adopt the
                // service's instance so the current index and player state match what is actually
                // playing, and the adapter is pointed at it. A non-empty different playlist is
                // left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // errorCount is reset and shuffle-on-play turned off whenever a playlist
                        // is handed to or adopted from the service, here and in playTrack.
                        audioService.errorCount = 0;
                        audioService.setShuffleOnPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // An empty or absent service playlist receives ours, with the error count
                    // cleared and shuffle-on-play disabled, so later play intents refer to our
                    // indices.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setShuffleOnPlay(false);
                }
                // An explicit track from the launching intent takes priority over the generic
                // autoplay of track 0. Both flags are cleared so a later rebind does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed last so they reflect the saved preferences after any
            // playlist swap.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Order matters: the file and cache are chosen and loaded before CacheSyncTask reads
            // cache states. activity is assigned before execute because doInBackground
            // dereferences it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Audio445334_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio445334.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheCallbacks is dropped with the connection, while audioCacheService keeps its
            // reference.
            cacheBound = false;
            cacheCallbacks = null;
        }
    };
    // toggles the current time display while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so while the blinker runs the current time alternates
            // between shown and hidden. resetBlink stops it and forces the view visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Self-rescheduling one-second poll of the playback position. It reposts only while the
     * service reports playing, so a pause or stop ends the loop and updatePlayerUi starts it
     * again.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    // -1 means the service has no position to report, so the label falls back to
                    // 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormat.format(time));
                    }
                    else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for an item: the title, then artist, album and year in parentheses
     * joined by commas when present, then the URI if the item shares it. Example: title "Intro",
     * artist "Band", album "Live" gives "Intro (Band, Live)". Without a title the URI alone is
     * used, and a null item gives an empty string. The result is formatted into
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String source = item.title;
            if (source != null && source.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Each later part gets a leading ", " only after an earlier part, so empty fields
                // never leave stray separators or empty parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    source += " (";
                    if (hasArtist) {
                        source += artist;
                        if (hasAlbum) {
                            source += ", " + album;
                        }
                        if (hasYear) {
                            source += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        source += album;
                        if (hasYear) {
                            source += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        source += year;
                    }
                    source += ")";
                }
                // The URI is appended only in the titled branch; the untitled branch below already
                // uses the URI as the whole text.
                if (item.sharesUri()) {
                    if (source.length() > 0) {
                        source += " ";
                    }
                    source += item.uri;
                }
            }
            else {
                // A missing or empty URI becomes an empty string, so the format call never
                // receives null from this branch.
                source = item.uri;
                if (source != null && source.length() > 0) {
                    source = item.uri;
                }
                else {
                    source = "";
                }
            }
            nowPlayingText = source;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Entry point for setting a track as a system sound once write-settings access is known.
     * Without storage permission it stores the request, asks for permission with the request code
     * equal to type, and returns. onRequestPermissionsResult maps codes 1 to 3 back to the sound
     * types. With permission it calls setAsSound directly and clears the pending request.
     */
    private void setAudioAs(final int type, final int trackIndex) {
        pendingType = type;
        pendingIndex = trackIndex;
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the confirm dialog explains first. OK
            // requests the permission, while Cancel, any other button or dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick
                                    (final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        resetPendingType();
                                        resetPendingIndex();
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pendingType field as the request code. It still
                                        // equals type unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Audio445334.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        return;
                                    default:
                                        resetPendingType();
                                        resetPendingIndex();
                                        return;
                                }
                            }
                        };
                // reset the target in case the user cancels the dialog.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                resetPendingType();
                                resetPendingIndex();
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // request codes 1-3 match the context menu groups
        switch (type) {
            // Any other type value falls through without setting a sound but still clears the
            // pending request below.
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * through. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate passes a day, or 0 when track info was open.
     */
    private void loadPlaylistFromManager(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvovik.acc.Audio445334.PlaylistManager.action.LOAD",
                null, this, Audio445334_PlaylistManager.class);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME",
                "Audio445334_playlist.json");
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for the dialog. With stream info, the title gets the stream's
     * song title two line separators below. The status text lists online state, listeners, peak,
     * maximum and bitrate on separate lines. Artist, album and year are always blanked, so
     * onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, AudioSource info) {
        String shoutcast;
        // AudioSource.empty() is compared by reference, so only that exact instance counts as no
        // info.
        if (info != null && info != AudioSource.empty()) {
            String separator = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        }
        else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // The description always comes from the playlist item, whichever path filled the other
        // fields.
        trackDescription = item.description;
    }

    /**
     * Finishes a fetch. The task and pending item are cleared at once so onSaveInstanceState no
     * longer saves the request. The dialog swap is posted to the handler so it runs on the UI
     * thread, and the scroll offset resets to 0 for a new dialog.
     */
    void showTrackInfo(final AudioItem item, final AudioSource info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next Track info choice
                    // builds it afresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                }
            });
        }
    }

    /**
     * Sequential shows the shuffle icon dimmed, while shuffle keeps the current drawable and tints
     * it with the accent. Any other order is dimmed and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        ImageButton shuffleIndicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a playback order to both the local playlist and the service's copy, then updates the
     * icon, persists the choice and shows the description. The service copy is reshuffled only
     * when it does not already share its order with the local list, so one order is not shuffled
     * twice. Menu callers pass a null description to skip the toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String description) {
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is updated separately because it may be a different object from the
        // local one.
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist != null ? !serviceList.sharesOrderWith(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the saved order is already readable when onClick
                // next calls getSavedPlaybackOrder.
                editor.putString(PREF_PLAYLIST_ORDER, order.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in accent, and
     * ALL_TRACKS the plain icon in accent. The final setColorFilter replaces any filter set inside
     * the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: service first, then the local playlist, icon, preference and
     * optional toast. Repeat mode involves no reordering, so no sharing check is needed.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the which argument. Dismissal
     * without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String payload,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(payload)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Keeps play and pause mutually exclusive. isPlaying is forced false when the service holds
     * another playlist, so this screen shows play while a different list is playing.
     */
    private void updateControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistActive();
        // Buttons are looked up lazily and cached, so this works before and after onCreate cached
        // them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * cache path for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Returns false for null or for the URI remembered in lastBadHtml, so a stream already known
     * to fail is not queried again.
     */
    private boolean isNewHtml(final String spec) {
        if (spec == null || spec.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the request and offers to open the system write-settings screen for this package. The
     * result arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which retries setAudioAs if
     * access was granted.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingType = type;
        pendingIndex = trackIndex;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog,
                                              final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                resetPendingType();
                                resetPendingIndex();
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvovik.acc"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                resetPendingType();
                                resetPendingIndex();
                                return;
                        }
                    }
                };
        // reset the target in case the user cancels the dialog.
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        resetPendingType();
                        resetPendingIndex();
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Syncs the given playlist with the one held by the audio service.
     */
    private void syncPlaylist(Playlist newList) {
        // Hands a freshly loaded list to the service while keeping playback where it is. If the
        // service already holds our current playlist object, only the player state is copied. A
        // different playlist makes it return untouched. For the same playlist, the playing item is
        // located in the new list, first by item and then by URI, and made current. Example: the
        // service plays index 4, the new list gained an entry in front, and indexOf finds 5.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.matchesObject(this.playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item
                    // actually playing; otherwise it is recomputed from the current item.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                newList.playerState = audioService.getPlayerState();
            }
            // Also reached when the service has no playlist, so in that case the new list simply
            // becomes the service's list.
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so rapid messages replace each other instead of
     * queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the accent to come from the toolbar theme's foreground color; otherwise the
     * given swatch color is used. If the theme attribute is missing, accentColor keeps its
     * previous value. dimColor is derived from the accent through the same theme. The shuffle and
     * repeat indicators get the dim color, and the other controls get the accent.
     */
    private void applyColors(int newAccent) {
        if (newAccent == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newAccent = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                accentColor = newAccent;
            }
        }
        else {
            accentColor = newAccent;
        }
        // dimColor equals the accent unless a toolbar theme exists to dim it.
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        }
        ImageView play = (ImageView)
                findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)
                findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)
                findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView)
                findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)
                findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)
                findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(dimColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(dimColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)
                findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Starts SetRingtoneService for the item only after these checks, in order: external storage
     * mounted, a playlist present, a valid index, a non-live item, and for ringtones a
     * telephony-capable device. Each failed check shows a long toast instead. The service receives
     * the item, the playlist's asset folder and the ringtone type.
     */
    private void setAsSound(int index, int type) {
        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) :
                        null;
                if (item != null) {
                    // getSoundTypeName throws for unknown types; the callers here pass only the
                    // three RingtoneManager types.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if ((hasTelephony())
                                || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // Notification and alarm sounds skip the telephony check; only the
                            // ringtone type needs a phone.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.assetFolder);
                            intent.putExtra("com.dalvovik.acc.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Makes the index current locally. If the adapter has an item there and the service is known,
     * it hands the playlist over and starts the play action with that index. titleView is cleared
     * so the next title update looks the view up again. If the service is not yet bound, it binds
     * and leaves the UI refresh to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Reads the item through the adapter, so a null adapter means nothing is played even
        // though the index was already set.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null ?
                adapter.getItem(index) :
                null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setShuffleOnPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the strip is refreshed immediately; the Preparing broadcast
            // follows with the new title.
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Builds "audio_event" from the activity type.
     */
    private static String analyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * statusText mirrors what the title shows. It is saved across restarts and compared with the
     * no_track string to decide whether the title may be replaced.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)
                    findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager service to expand the resource-defined tracks into a full playlist
     * and save it. The template playlist, carrying the saved order and repeat mode, is handed over
     * through the manager's static current-playlist slot before the intent. The intent carries the
     * resource array ids. The refresh spinner starts here and stops on PLAYLIST_EXPANDED or an
     * expanding error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvovik.acc.Audio445334.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio445334_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.fileKey = "Audio445334/playlist_870229_739462_445334";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getSavedPlaybackOrder();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The slot must be set before startService, because the manager reads the template from
        // there rather than from the intent.
        Audio445334_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio445334_track_files);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio445334_track_titles);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio445334_track_descriptions);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio445334_track_types);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME",
                "Audio445334_playlist.json");
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Attaches the playlist to the RecyclerView, creating the adapter on first use, restores the
     * saved scroll position, then handles any pending autoplay. It returns at once when onCreate
     * has not set up the RecyclerView.
     */
    private void updateAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio445334));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list index saved by savePosition defaults to 0, so a first launch starts at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Autoplay runs only when the service is stopped, or paused on a different playlist,
            // so a track paused on this same playlist is not restarted. The request is consumed
            // either way.
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !currentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !currentPlaylist) {
                    playTrack(0);
                }
            }
            else {
                // Without any autoplay request there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Player preferences live in the named PLAYER_PREFS file, separate from the activity
     * preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(Audio445334.PLAYER_PREFS, MODE_PRIVATE);
    }

    /**
     * Reads the stored name and converts it with valueOf, defaulting to OFF when nothing is
     * stored; valueOf throws for a name that is not a RepeatMode constant. The other fallbacks
     * apply when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getSavedRepeatMode for the playback order, with SEQUENTIAL as the stored
     * default.
     */
    private Playlist.PlaybackOrder getSavedPlaybackOrder() {
        Playlist.PlaybackOrder order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            order = Playlist.PlaybackOrder.valueOf(prefs.getString(
                    PREF_PLAYLIST_ORDER, Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            }
            else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            }
            else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the first fully visible row, or 0 if none, plus the playlist's player state and
     * current index, into the activity's own preferences. updateAdapter scrolls back to that row.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and holds the same playlist as this screen. Playback UI
     * updates and service broadcasts are ignored otherwise.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device counts as telephony-capable unless the manager reports no phone type; a missing
     * manager also counts as capable.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager
                .getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * With a refresh item present, its action view becomes a spinner; otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean needReadySet;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            needReadySet = false;
        }
        else {
            needReadySet = true;
        }
        startProgressWhenReady = needReadySet;
    }

    /**
     * Zeroes the bar and the current-time label, looking the bar up first if onStop cleared it.
     */
    private void seekBarReset() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Restores the refresh item's normal look and forgets any deferred spinner request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the player strip in line with the service. When this playlist is active, it enables
     * the seek bar, sets max and position from the service, and replaces the title only when none
     * is shown or it reads no_track. It also starts the one-second ticker if playing and installs
     * the seek listener. Otherwise it disables and zeroes everything, shows no_track, stops
     * blinking and redraws the list.
     */
    private void updatePlayerUi() {
        // The bar is looked up on every call, so the reference is valid again after onStop cleared
        // it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // A title already showing real text is kept, so a broadcast-set error
                        // message is not overwritten here.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormat.format(time));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int maxTime = audioService.getDuration();
                    if (maxTime != -1) {
                        setTotalTime(TimeFormat.format(maxTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user touches seek. Programmatic setProgress calls from the ticker
                        // and broadcasts also fire this callback, but with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                // A drag while another playlist plays only moves the label, not
                                // the service.
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Passes the service's playing state, which updateControls narrows again by
                // playlist activity.
                updateControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // Redrawing lets rows drop their playing marks when this playlist is no longer
                // active.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager
     * service to save it to the JSON file; PLAYLIST_SAVED comes back as a broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvovik.acc.Audio445334.PlaylistManager.action.SAVE",
                null, this, Audio445334_PlaylistManager.class);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME",
                "Audio445334_playlist.json");
        Audio445334_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blinker that toggles the current-time view; resetBlink undoes it.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and forces the time visible, since the blink may have left it hidden. It
     * is skipped while the time view has not been looked up.
     */
    private void resetBlink() {
        if (blinker != null &&
                currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Indicators reflect the saved preferences rather than the live playlist.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getSavedPlaybackOrder());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    private void resetPendingType() {
        pendingType = -1;
    }

    private void resetPendingIndex() {
        pendingIndex = -1;
    }

    /**
     * Negative indices, such as a row without a position, are ignored.
     */
    @Override
    public final void onTrackClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id the action, which is how
     * onContextItemSelected recovers both. Group 6 is track info, 1 ringtone (only on telephony
     * devices), 2 notification, 3 alarm and 4 share. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showContextRingtone && hasTelephony()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showContextNotification) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showContextAlarm) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showContextShare) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445334_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returning from the write-settings screen: the stored request is retried if access is now
        // granted, otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // retry the command
                if (pendingType != -1 && pendingIndex != -1) {
                    setAudioAs(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player-strip buttons. Play hands our playlist to the service and plays its
     * current index, or 0 without a playlist. Pause and stop send the matching service actions.
     * Shuffle and repeat cycle the saved modes.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // With our playlist active, skipping goes through the service. Otherwise only the
                // local cursor moves and the list redraws, so a later play starts from there.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the saved order, not the live
                // list.
                Playlist.PlaybackOrder order = getSavedPlaybackOrder();
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step with
                // a toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track indices, and -1 marks an item not added by onCreateTrackContextMenu,
        // which goes to the superclass.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 need write-settings access first. Without it the request is parked and
            // the settings screen offered, and onActivityResult resumes it.
            case 1:
                if (showContextRingtone) {
                    if (canWriteSettings()) {
                        setAudioAs(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                return true;
            case 2:
                if (showContextNotification) {
                    if (canWriteSettings()) {
                        setAudioAs(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }
                return true;
            case 3:
                if (showContextAlarm) {
                    if (canWriteSettings()) {
                        setAudioAs(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }
                return true;
            case 4:
                if (showContextShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Share text comes from the item's fields, and an empty result falls
                            // back to the listening text with the app name.
                            String shareStatusText = buildNowPlayingText(audioItem);
                            if (shareStatusText.length() == 0) {
                                shareStatusText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appIconRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareStatusText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        // Remember the item and show the progress dialog; onPrepareDialog starts
                        // the actual fetch for pendingItem.
                        pendingItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:
                // Play and Cache
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    // Only downloadable, non-live items can be cached; any other item returns
                    // without action.
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Distinct request codes keep this PendingIntent from matching an earlier
                        // one, since getService with an equal intent and request code returns the
                        // existing one with its old extras.
                        int requestCode = IdGenerator.next();
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.dalvovik.acc.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.dalvovik.acc.extra.PLAYLIST_ID", playlist.playlistId);
                        playIntent.putExtra("com.dalvovik.acc.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio445334_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvovik.acc.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio445334_PlaylistManager.createLoadIntent(this,
                                "Audio445334_playlist.json");
                        playIntent.putExtra("com.dalvovik.acc.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The completion intent plays the track once the download finishes. The
                        // nested load intent lets the service reload this playlist from its file
                        // if needed.
                        PendingIntent completionIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (completionIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        // A bound cache service downloads directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with autoplay set.
                        if (audioCacheService != null) {
                            audioCacheService.download(cacheItem.uri, false, true, completionIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.dalvovik.acc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvovik.acc.extra.FROM_URI", cacheItem.uri);
                            cacheIntent.putExtra("com.dalvovik.acc.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.dalvovik.acc.extra.AUTOPLAY_INTENT", completionIntent);
                            startService(cacheIntent);
                        }
                        // Leaving the switch with break instead of return lets the analytics calls
                        // after it run.
                        break;
                    }
                }
                return true;
            case 12:
                // Download to cache
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A plain download without autoplay; the bound service is used when
                            // available, otherwise a DOWNLOAD intent.
                            audioCacheService.downloadFile(downloadItem.uri);
                            return true;
                        }
                        else {
                            Intent cacheIntent = new Intent("com.dalvovik.acc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvovik.acc.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.dalvovik.acc.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                return true;
            case 13:
                // Bump priority
                if (playlist != null && audioCacheService != null) {
                    // Cancels the item's download through the bound cache service; nothing happens
                    // when the service is not bound.
                    AudioItem bumpItem = playlist.getItem(index);
                    if (bumpItem != null) {
                        audioCacheService.cancelDownload(bumpItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Both groups play the track and then reach the analytics calls after the switch.
                playTrack(index);
                break;
            case 16:
                // Pause acts only on the row currently playing in our active playlist.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setShuffleOnPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 17:
                // Stop follows the same rule as pause: only the current row of the active playlist
                // is affected.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setShuffleOnPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 18:
                // Clear progress
                if (audioService != null && playlist != null) {
                    // Progress is reset in the service only for the current track of the active
                    // playlist. The stored cache progress is zeroed whenever the cache service is
                    // bound. The list redraws only when something changed.
                    boolean actionDone = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setShuffleOnPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getItemPath(index), 0);
                        }
                        actionDone = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getItemPath(index), 0);
                        actionDone = true;
                    }
                    if (actionDone) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // Delete cached track
                if (playlist != null) {
                    // Deletes the cached copy through the bound service, or through a DELETE
                    // intent when it is not bound.
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                            return true;
                        }
                        else {
                            Intent cacheIntent = new Intent("com.dalvovik.acc.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvovik.acc.extra.FROM_URI", deleteItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by groups that break out of the switch.
        analyticsEvent();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up views, restores track-info and menu state, then either builds the playlist from
     * resources immediately or asks the playlist manager to load it. Service binding waits for
     * onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445334_activity_title);
        // The player strip is a ViewStub inflated here so the button lookups below can find its
        // views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when the adapter content changes.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appIconRes == -1) {
            appIconRes = AppInfo.getAppIconRes(this);
        }
        // true when track info was showing or being fetched before a restart
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A restored pending item means a fetch was cut off, so the load below uses age 0 just
            // as when the dialog itself was showing.
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // The title is restored here so it shows before the service binds.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Autoplay of track 0 is never requested on creation; only the intent's explicit track can
        // autoplay.
        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is requested from the
        // manager and arrives later via PLAYLIST_LOADED. Otherwise the list is built straight from
        // the resource arrays.
        if (!Audio445334_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445334_track_types,
                    R.array.Audio445334_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normal starts accept a saved playlist up to a day old; with track info open or
                // pending, age 0 is passed instead.
                loadPlaylistFromManager(!showingTrackInfo && !trackInfoPending ?
                        DateUtils.DAY_IN_MILLIS :
                        0L);
            }
            else {
                // build it ourselves
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.fileKey = "Audio445334/playlist_870229_739462_445334";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio445334_track_files,
                        R.array.Audio445334_track_titles, R.array.Audio445334_track_descriptions,
                        R.array.Audio445334_track_types);
                // The resource-built list takes the saved order and repeat mode, so it matches the
                // indicators at once.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getSavedPlaybackOrder();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        }
        else {
            // The manager is already busy. Expandability is computed only on a fresh start, since
            // a restore brought it back, and the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio445334_track_types,
                        R.array.Audio445334_track_files);
            }
            if (Audio445334_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyColors to take the accent from the toolbar theme; onToolbarSwatchReady may
        // later supply a swatch color.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both dialogs are managed dialogs: created once here and refreshed in onPrepareDialog.
        switch (id) {
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK or cancel clears showingTrackInfo so the dialog is not saved
                                // as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog so the next
                        // showing is created fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins share as an action, and keeps refresh only when the playlist
     * can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem
                        .setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            // Clearing the item makes start and stop of the spinner no-ops for a non-refreshable
            // playlist.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled stays false for shuffle items and unmatched ids, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            // Always reports no current track.
            case (R.id.goto_current_track):
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case (R.id.refresh):
                // Saves the scroll position before expanding, so the rebuilt list can scroll back
                // to it.
                savePosition();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case (R.id.repeat_mode_all):
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case (R.id.repeat_mode_off):
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case (R.id.repeat_mode_single):
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text when a track is prepared, adding the URI if
            // shared. Otherwise it uses the local current item, and otherwise the app name.
            case (R.id.share):
                String shareStatusText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String statusString = audioService.getNowPlayingText();
                    if (statusString != null && statusString.length() > 0) {
                        // The no_track placeholder is never shared.
                        if (!statusString.equals(getString(R.string.no_track))) {
                            shareStatusText
                                    = getString(R.string.listening_to, statusString);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.sharesUri()) {
                            if (shareStatusText.length() > 0) {
                                shareStatusText += " ";
                            }
                            shareStatusText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareStatusText = buildNowPlayingText(currentItem);
                }
                if (shareStatusText.length() == 0) {
                    shareStatusText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appIconRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareStatusText);
                startActivity(shareIntent);
                handled = true;
                break;
            case (R.id.shuffle_mode_off):
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case (R.id.shuffle_mode_on):
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case (R.id.stop):
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled)
        // if not handled above, call the superclass
        {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    /**
     * Saves the scroll position and player state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retained = false;
    }

    /**
     * For track info, each optional section with its heading and divider is shown with text or
     * hidden entirely, and the description restores the saved scroll offset once laid out. For the
     * progress dialog, the matching fetch task is started for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case (DIALOG_TRACKINFO):
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        title.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackDescription);
                            description.setVisibility(View.VISIBLE);
                            // scrollTo is posted so it runs after the dialog lays out the text,
                            // when the scroll range is known.
                            final ScrollView scroll = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams use the stream-status task unless the URI failed before, in
                    // which case the dialog shows the plain item data at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            Audio445334Closure16 callback = new Audio445334Closure16(this, item);
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, AudioSource.empty());
                        return;
                    }
                    Audio445334Closure17 callback = new Audio445334Closure17(this, item);
                    // Bundled assets are read through an AssetFileDescriptor; everything else goes
                    // to the URL task.
                    if (item.isLocalAsset()) {
                        AssetTrackInfoTask localTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.assetFolder : null;
                            // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null
                            // or empty folder leaves the uri as is.
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            localTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // An unreadable asset clears the request and closes the progress
                            // dialog through the handler, so it is not removed from inside its own
                            // prepare call.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    return;
                }
                // A progress dialog with no pending item, for example one restored without it, is
                // closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the saved preferences each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types sent by setAudioAs, and the index comes from
        // pendingIndex stored there. A denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset after every result, including codes passed to the superclass.
        resetPendingType();
        resetPendingIndex();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the background: if the manager's status is EXPANDED the playlist is
        // expanded again, and if SAVED a saved playlist up to a day old is reloaded.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio445334_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromManager(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retained marks a configuration change; onPause resets it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything needed to reopen the track-info dialog where it was, plus the menu flags
     * and the title.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view and saved only when the dialog is open;
        // otherwise restore uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(STATE_START_PROGRESS_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback and cache services and registers the three local receivers. Each step is
     * guarded so repeated starts do not double bind or double register, and onStop undoes all of
     * it. updatePlayerUi runs last to paint the current state, even before the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvovik.acc.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The connection callback starts CacheSyncTask. The flag takes bindService's result,
            // so a failed bind is tried again on the next start.
            cacheBound = bindService(new Intent("com.dalvovik.acc.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvovik.acc.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvovik.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvovik.acc.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvovik.acc.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvovik.acc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvovik.acc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvovik.acc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds,
     * unregisters, and drops cached views so they are looked up again. The spinner is stopped
     * because the menu may be rebuilt.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio445334_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Tints the control strip with the toolbar color when one is given, then recolors the controls
     * with the swatch color.
     */
    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int swatchColor) {
        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvovik.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvovik.acc.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A load or expansion replaces playlist with the manager's
     * list, overrides its order and repeat mode with the saved preferences, syncs it to the
     * service and refreshes the views.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one: true when the service has no list or the same one, false with no
                // service.
                boolean resume = (audioService == null) ? false :
                        (audioService.getPlaylist() == null ? true
                                : audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder savedPlaybackOrder = getSavedPlaybackOrder();
                Playlist newList = Audio445334_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedPlaybackOrder;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateIndicators();
                    // Only the load path saves here; the expansion request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist is missing or corrupt. Expand.
                expandPlaylist();
            }
            else if ("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resume = (audioService == null) ? false :
                        (audioService.getPlaylist() == null ? true
                                : audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder savedPlaybackOrder = getSavedPlaybackOrder();
                Playlist newList = Audio445334_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedPlaybackOrder;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateIndicators();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshProgress();
            }
            else if ("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvovik.acc.Audio445334.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra
                        ("com.dalvovik.acc.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only expanding errors change the
                    // screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts, but only when this screen's playlist is the one the service
     * holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.dalvovik.acc.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                        .getStringExtra("com.dalvovik.acc.extra.STATE");
                // valueOf throws for a missing or unknown state.
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateString);
                // Preparing shows the new title and pause button. Stopped zeroes the bar and
                // blanks a real title. Playing refreshes the whole strip. Paused shows play and
                // starts the blink. The list redraws after each so row states follow.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        seekBarReset();
                        updateControls(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updateControls(true);
                        resetBlink();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvovik.acc.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition =
                            intent.getIntExtra("com.dalvovik.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormat.format(newPosition));
                }
            }
            else if ("com.dalvovik.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent
                        .getStringExtra("com.dalvovik.acc.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and a real title is
                // shown, the title is blanked instead.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlayerState() ==
                                AudioService.PlayerState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            }
            else if ("com.dalvovik.acc.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvovik.acc.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.dalvovik.acc.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Error messages replace the title until the next text or state broadcast.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the player and the files on disk.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist, services and file
         * check through it off the UI thread.
         */
        Audio445334 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            AudioService player = activity.audioService;
            boolean doRefresh = false;    // determines if list refresh is necessary
            if (list != null &&
                    activity.audioCacheService != null) {
                // Cache policy is read once per pass.
                boolean allowCaching = CachePolicy.isAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (player != null) {
                    boolean playlistActive =
                            list
                                    .isSamePlaylist(player.getPlaylist());
                    // With another playlist playing, AudioItem.empty() is the comparison item, and
                    // the current-track update at the end also requires playlistActive.
                    AudioItem currentItem =
                            playlistActive ?
                                    (player.getCurrentItem()) :
                                    AudioItem.empty();
                    int count = list.size();
                    for (int i = 0;
                         i < count && !isCancelled();
                         i++) {
                        AudioItem item =
                                list.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean currentTrack =
                                    item.isSameTrack(currentItem);
                            // Only items the cache service tracks are reconciled. A pinned item
                            // whose file is gone or caching unavailable is unpinned. A downloaded
                            // item is pinned if its file exists, otherwise reset to NONE.
                            if (activity.audioCacheService
                                    .isDownloading(path)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService
                                                .getItem(path);
                                if (cacheItem.pinned) {
                                    boolean spaceAvailable =
                                            (allowCaching &&
                                                    activity
                                                            .hasCachedFile(cacheItem.fileName));
                                    if (!spaceAvailable) {
                                        activity.audioCacheService
                                                .setPinned(path,
                                                        false);
                                        doRefresh = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState
                                                .DOWNLOADED) {
                                    boolean spaceAvailable =
                                            (allowCaching &&
                                                    activity
                                                            .hasCachedFile(cacheItem.fileName));
                                    if (spaceAvailable) {
                                        activity.audioCacheService
                                                .setPinned(path,
                                                        true);
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(path,
                                                        CacheItem
                                                                .CacheState.NONE);
                                    }
                                    doRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when allowed. Items marked
                                // playing or streaming that are not the current track of the
                                // active playlist become STOPPED.
                                if (downloadAllowed &&
                                        cacheState ==
                                                CacheItem.CacheState
                                                        .QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .downloadFile(item.uri);
                                    }
                                } else if ((cacheState ==
                                        CacheItem.CacheState
                                                .PLAYING || cacheState ==
                                        CacheItem.CacheState
                                                .STREAMING)
                                        && (!playlistActive ||
                                        !currentTrack)) {
                                    activity.audioCacheService
                                            .setStatus(path,
                                                    CacheItem
                                                            .CacheState.STOPPED);
                                    doRefresh = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state it is
                            // left alone.
                            if (playlistActive && currentTrack) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService
                                        .setStatus(path, newState);
                                doRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pinned and downloaded checks run, since no item
                    // can be current.
                    int count = list.size();
                    for (int i = 0;
                         i < count && !isCancelled();
                         i++) {
                        AudioItem item =
                                list.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService
                                    .isDownloading(path)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService
                                                .getItem(path);
                                if (cacheItem.pinned) {
                                    boolean spaceAvailable =
                                            (allowCaching &&
                                                    activity
                                                            .hasCachedFile(cacheItem.fileName));
                                    if (!spaceAvailable) {
                                        activity.audioCacheService
                                                .setPinned(path,
                                                        false);
                                        doRefresh = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState
                                                .DOWNLOADED) {
                                    boolean spaceAvailable =
                                            (allowCaching &&
                                                    activity
                                                            .hasCachedFile(cacheItem.fileName));
                                    if (spaceAvailable) {
                                        activity.audioCacheService
                                                .setPinned(path,
                                                        true);
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(path,
                                                        CacheItem
                                                                .CacheState.NONE);
                                    }
                                    doRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return doRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass never redraws, even if it changed states.
            boolean doRefresh = (Boolean) result;
            if (!isCancelled()) {
                if (doRefresh) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
