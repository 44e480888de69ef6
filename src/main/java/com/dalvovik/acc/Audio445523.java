/*
 * Runs a music-player screen that lists one playlist in a RecyclerView and controls playback
 * through a bound AudioService, sending play, pause, stop, previous and next as service intents.
 * The playlist is either built directly from four resource arrays or, when those need expanding,
 * loaded, expanded and saved as a JSON file by Audio445523_PlaylistManager, whose results come
 * back as local broadcasts. A second bound AudioCacheService handles downloads, and
 * PlaybackCacheTask reconciles each track's cache state with the player on a background thread.
 * The activity and the service can hold the same Playlist, so most UI updates first check
 * isPlayingCurrent, while shuffle and repeat modes are stored in shared preferences. Service
 * binding and receiver registration happen in onStart and are undone in onStop.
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
 * The activity is its own click listener for the transport buttons. It also receives the adapter's
 * track-click and context-menu callbacks, which is why refreshList passes this three times to
 * PlaylistAdapter.
 */
public class Audio445523 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so all instances share one helper; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentReachability activityHelper
        = new AndromoActivity.ParentReachability();
    private int toolbarColor;
    private String statusText;
    /**
     * Set only by playerConnection when the service binds, and cleared in onDestroy. It stays null
     * until the first connection, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True after a successful bindService call in onStart or a connection callback. Cleared on
     * disconnect and in onStop, so each start binds the cache service at most once.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created once per cache-service connection and cancelled in onStop. Its background pass reads
     * playlist, audioService and audioCacheService directly from this activity.
     */
    private PlaybackCacheTask cacheTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description. It is read from the ScrollView in
     * onSaveInstanceState and re-applied in onPrepareDialog, so the text keeps its place across
     * recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched. It is saved as a Parcelable under
     * "GettingTrackInfo", so a recreated activity treats the info dialog as being restored.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the loading dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A live stream whose URI equals this value skips the metadata fetch and shows the dialog with
     * AudioSource.empty(). The value is saved and restored with the instance state; volatile makes
     * writes from any thread visible to UI-thread reads.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays have to be expanded by the playlist manager. In that
     * case the playlist comes from loadPlaylist or expandPlaylist instead of being built in
     * onCreate, and it is saved again in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection plays track 0 and clears the flag. An
     * explicit autoPlayTrack takes precedence.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu starts the animation once refreshItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and kept across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be visible. onPrepareDialog fills the dialog only
     * when this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. After syncing, the service may hold this same object, so
     * changes to index or mode can be visible on both sides.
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
     * -1 means no value yet; onCreate fills it on first creation. Later it is passed to
     * AppInfo.getAppName when share text is built.
     */
    int accentColor = -1;
    /**
     * Pending ringtone request: the code (1 ringtone, 2 notification, 3 alarm) and the playlist
     * position. These are kept while a permission dialog or the system settings screen is open. -1
     * in either field means nothing is pending, and every result path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestPosition = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting ARGB colours for the controls, used until applyTheme replaces them. Primary marks
     * active controls and secondary marks inactive indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBinding is set before bindService so that onStart and playTrack do not bind again
     * while a connection is still pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches: each one gates both adding the matching context-menu entry and handling
     * its selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the pause blink; the blink runnable flips it on every tick.
     */
    private boolean titleVisible = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so posted
     * runnables run on the UI thread's looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Managed-dialog IDs passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_TRACK_INFO_LOAD_ID = 3;

    /**
     * Context-menu group IDs choose the action, while the menu item ID carries the track position.
     * onContextItemSelected reads both back.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceRef. The steps below test
            // audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist check, so the seek bar and title reflect
            // whatever the service is already doing.
            updateControls();
            // A service that was already paused on this playlist resumes the blinking time
            // display.
            if(audioService != null && isPlayingCurrent()
                && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            if(playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                // If the service has a non-empty playlist that is the same playlist, the activity
                // adopts the service's instance so the current index and player state match. If
                // the service has none or an empty one, it is given the activity's playlist. A
                // different non-empty playlist is left alone, so the service keeps playing it.
                if(audioPlaylist != null && audioPlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.errorCount = 0;
                        audioService.setShuffleOnPlay(false);
                        final PlaylistAdapter listAdapter
                            = (PlaylistAdapter)recyclerView.getAdapter();
                        if(listAdapter != null) {
                            listAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setShuffleOnPlay(false);
                }
                // Auto-play runs here when the service connects after the playlist was ready. Both
                // markers are cleared so the track starts only once.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the last instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService
                = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The cache file is selected and loaded before PlaybackCacheTask starts, because the
            // task reads per-URI cache state from the service.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Audio445523_cache.dat");
            cacheTask = new PlaybackCacheTask();
            cacheTask.activity = Audio445523.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each tick flips the current-time view. Starting from titleVisible false, the first tick
        // hides it and sets the flag, and the next tick shows it again. stopTitleBlink makes it
        // visible afterwards.
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service. It reposts itself every 1000 ms on the
     * seek bar while the service is playing and stops rescheduling once playback halts. Because
     * onStop nulls seekBar, the loop also ends when the activity stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    final int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows "0:00".
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(Audio445523.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item's metadata, then wraps it in the listening_to string. For
     * title "Song", album "Live", no artist and year "1999", the inner text is "Song (Live,
     * 1999)". With only an artist it is "Song (Artist)". The URI is appended after a space when
     * sharesUri() is true, but only when there is a title. With no title the URI alone is used,
     * and a null item gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String message = "";
        if(audioItem != null) {
            if(audioItem.title != null && audioItem.title.length() > 0) {
                boolean hasAlbum = audioItem.album != null
                    && audioItem.album.length() > 0;
                boolean hasArtist = audioItem.artist != null
                    && audioItem.artist.length() > 0;
                boolean hasYear = audioItem.year != null
                    && audioItem.year.length() > 0;
                message = audioItem.title;
                if(hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if(hasAlbum) {
                        message += audioItem.album;
                        if(hasArtist) {
                            message += ", " + audioItem.artist;
                        }
                        if(hasYear) {
                            message += ", " + audioItem.year;
                        }
                    } else if(hasArtist) {
                        message += audioItem.artist;
                        if(hasYear) {
                            message += ", " + audioItem.year;
                        }
                    } else if(hasYear) {
                        message += audioItem.year;
                    }
                    message += ")";
                }
                if(audioItem.sharesUri()) {
                    if(message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if(audioItem.uri != null && audioItem.uri.length() > 0) {
                message = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Sets a track as ringtone, notification or alarm once write-storage permission is held. The
     * type codes 1, 2 and 3 also serve as the permission request code, so
     * onRequestPermissionsResult can map the answer back to the same action. The pending code and
     * position are stored first, so the dialog callbacks and the permission result can read them.
     */
    private void requestStorageAndSetAs(final int ringtoneType, final int itemPos) {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingRequestCode = ringtoneType;
        pendingRequestPosition = itemPos;
        if(ContextCompat.checkSelfPermission(this, permission)
            != PackageManager.PERMISSION_GRANTED) {

            // If the user declined before, a confirmation dialog explains the request. The system
            // permission prompt only appears after OK.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                permission)) {

                final DialogInterface.OnClickListener clickListener
                    = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                    Audio445523.this, new String[] { permission },
                                    pendingRequestCode);
                                break;
                            }
                            // Cancel or any other button drops the pending request, so a later
                            // permission result cannot replay it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener
                    = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                    }
                };
                final String msg
                    = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { permission },
                    ringtoneType);
            }
            // The pending values stay set on this path; onRequestPermissionsResult consumes and
            // clears them.
            return;
        }
        // Permission is already held: codes 1, 2 and 3 are translated to RingtoneManager types.
        // Any other code does nothing but clear the pending state.
        switch(ringtoneType) {
            case 1: {
                setAudioAs(itemPos, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAudioAs(itemPos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAudioAs(itemPos, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing cacheAge as the
     * maximum-age extra in milliseconds. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(final long cacheAge) {
        final Intent loadIntent = new Intent(
            "com.dalvovik.acc.Audio445523.PlaylistManager.action.LOAD", null,
            this, Audio445523_PlaylistManager.class);
        loadIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME",
            "Audio445523_playlist.json");
        loadIntent.putExtra(
            "com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
        startService(loadIntent);
    }

    /**
     * Fills the fields the track-info dialog reads. With stream metadata, the title becomes the
     * item title, two line separators, then the current song title, for example "Radio" then
     * "Morning Show". The stream block lists status, current and unique listeners, peak, maximum
     * and bitrate on separate lines. Artist, album and year are blanked, so onPrepareDialog hides
     * those rows.
     */
    private void showTrackInfo(final AudioItem item, final AudioSource audioSource) {
        final String trackShoutcastText;
        // The != compares references: only the exact object returned by AudioSource.empty() counts
        // as no metadata.
        if(audioSource != null && audioSource != AudioSource.empty()) {
            final String newLine = System.getProperty("line.separator");
            trackTitle = audioSource.getSongTitle().length() > 0
                ? item.title + newLine + newLine + audioSource.getSongTitle()
                : item.title;

            // A non-zero status selects the online label; zero selects offline.
            trackShoutcastText = getString(audioSource.status != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline)
                + newLine
                + getString(R.string.metadata_current_listeners,
                audioSource.currentListeners, audioSource.uniqueListeners)
                + newLine
                + getString(R.string.metadata_peak_listeners,
                audioSource.peakListeners)
                + newLine
                + getString(R.string.metadata_max_listeners,
                audioSource.maxListeners)
                + newLine
                + getString(R.string.metadata_bitrate, audioSource.bitrate);
        } else {
            trackTitle = item.title;
            trackShoutcastText = "";
        }
        trackShoutcast = trackShoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the pending fetch, then posts the dialog work to the UI handler. Inside the post, the
     * loading dialog is removed before the info fields are filled and the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem item,
        final AudioSource audioSource) {

        pendingTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOAD_ID);
                    showTrackInfo(item, audioSource);
                    // A new item always opens with the description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle only recolours the button with the primary colour and keeps the current drawable.
     * Sequential and any other order reset the shuffle icon and dim it with the secondary colour.
     */
    private void updateShuffleIndicator(final Playlist.PlaybackOrder mode) {
        final ImageButton indicator
            = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a playback order to the local playlist and the service's playlist, reshuffling on
     * SHUFFLE. The order is stored under "PLAYLIST_MODE", where getShuffleMode reads it. The toast
     * appears only for a non-empty message, so menu selections that pass null change the mode
     * silently.
     */
    private void setShuffleMode(final Playlist.PlaybackOrder mode,
        final String msg) {
        if(playlist != null) {
            playlist.playbackOrder = mode;
            if(mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist audioPlaylist = audioService != null
            ? audioService.getPlaylist() : null;
        if(audioPlaylist != null) {
            audioPlaylist.playbackOrder = mode;
            // The service's playlist is shuffled separately unless sharesOrderWith reports that it
            // shares order with the local playlist. With no local playlist it is shuffled whenever
            // SHUFFLE is chosen.
            if(mode == Playlist.PlaybackOrder.SHUFFLE
                && (playlist != null ? !audioPlaylist.sharesOrderWith(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences p = getPrefs();
        if(p != null) {
            SharedPreferences.Editor e = p.edit();
            if(e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so getShuffleMode sees the new value immediately.
                e.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain repeat icon. Both are
     * tinted with the primary colour, while OFF and any other mode use the dimmed secondary
     * colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator and stores
     * the name under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences p = getPrefs();
        if(p != null) {
            SharedPreferences.Editor e = p.edit();
            if(e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(final String msg,
        final DialogInterface.OnClickListener clickListener,
        final DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Pause is shown only while playing and while the service's playlist is this activity's
     * playlist; otherwise play is shown. Exactly one of the two is visible when both views exist,
     * and they are looked up lazily.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingCurrent();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the name through the cache service's path mapping and checks the file on disk. The
     * result is false for a null or empty name, or when the cache service is not connected. It is
     * called from PlaybackCacheTask's background thread.
     */
    private boolean cachedFileExists(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * False for a null URL and for the URL recorded in lastBadHtml; any other URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the app may not yet write system settings. On OK it opens the system
     * write-settings screen for this package with request code 50. onActivityResult then continues
     * with the storage-permission step using the stored code and position.
     */
    private void requestWriteSettingsAndSetAs(final int ringtoneType,
        final int position) {

        pendingRequestCode = ringtoneType;
        pendingRequestPosition = position;
        final DialogInterface.OnClickListener clickListener
            = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent requestIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse(
                            "package:com.dalvovik.acc"));
                        startActivityForResult(requestIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
            }
        };
        final String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, clickListener, cancelListener);
    }

    // Hands the loaded playlist to the service, keeping the current track
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // If the service holds a different Playlist object for the same playlist, the playing
        // track's position is carried over to the new one. The service's own index is kept when it
        // still points at the playing item. Otherwise the item is looked up by equality, then by
        // URI. For example, a track playing at index 3 that moved to index 5 after expansion
        // becomes current at 5. A service playing an unrelated playlist is left untouched by the
        // early return.
        if(audioService != null && newPlaylist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if(audioPlaylist != null) {
                // Runs before matchesObject and the index lookups, which depend on Playlist's
                // shared setup.
                Playlist.ensureInitialized();
                if(!audioPlaylist.matchesObject(playlist)) {
                    if(!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(
                        audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, so the list rows show the
                // correct playing or paused marker.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * One Toast is reused and its text replaced, so rapid messages such as repeated shuffle taps
     * update a single toast instead of queueing several.
     */
    private void showToast(final String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means deriving the primary colour from the toolbar theme's foreground. If no
     * toolbar theme resolves, the previous primaryColor is kept. The secondary colour is a dimmed
     * form of the primary, or equal to it without a theme. Transport buttons, title and times get
     * the primary colour; the shuffle and repeat indicators get the secondary one.
     */
    private void applyTheme(int color) {
        if(color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(
                ThemeUtils.wrapTheme(this, themeId), primaryColor);
        }
        final ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(primaryColor);
        }
        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order, and each failure shows a long toast and stops: storage mounted,
     * playlist present, valid index, not a live stream, and telephony for ringtones. Only then is
     * SetRingtoneService started with the item, the playlist's asset folder and the
     * RingtoneManager type.
     */
    private void setAudioAs(final int index, final int ringtoneType) {
        final String extState = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(extState)) {
            final String setAsLabel = getSetAsLabel(ringtoneType);
            final String message = getString(
                R.string.unable_to_set_no_external_storage, setAsLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem item = playlist.isValidIndex(index)
            ? playlist.getItem(index) : null;
        if(item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }
        // getSetAsLabel throws for types other than ringtone, notification and alarm; this method
        // is only called with those three.
        if(item.type.isLiveStream()) {
            final String setAsLabel = getSetAsLabel(ringtoneType);
            final String message = getString(
                R.string.unable_to_set_live_stream, setAsLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent
            = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvovik.acc.SetRingtoneService"
            + ".AUDIO_ITEM", item);
        intent.putExtra("com.dalvovik.acc.SetRingtoneService"
            + ".AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.dalvovik.acc.SetRingtoneService"
            + ".RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * The view is found lazily and cached; onStop does not clear this field.
     */
    private void setTotalTimeText(final String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes a track current and plays it. The local index is set first, the item is checked
     * through the adapter, then the service gets the playlist and a play intent with the index.
     * startService keeps playback running after unbinding. If the service is not bound yet, it is
     * bound with the same intent, and onServiceConnected refreshes the controls. Without a
     * service, only the local index changes.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = listAdapter != null
            ? listAdapter.getItem(position) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setShuffleOnPlay(false);
            final Intent intent = new Intent(
                audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateControls treat the title as unset and
            // show the new now-playing text.
            titleView = null;
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(final String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-casing "Audio" and appending "_event" gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string and throws IllegalArgumentException for any
     * other value.
     */
    private String getSetAsLabel(final int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * statusText keeps the last title even when the view is missing. It is saved with the instance
     * state and compared with the no_track string to decide whether the title may be replaced.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Registers a bare playlist (key, modes, owner class) as the manager's current playlist. The
     * manager then expands it from the four resource arrays and saves the JSON file afterwards.
     * Completion arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast with ERROR_EXPANDING; both
     * stop the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
            "com.dalvovik.acc.Audio445523.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio445523_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileKey = "Audio445523/playlist_870229_739462_445523";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio445523_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio445523_track_files);
        expandIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio445523_track_titles);
        expandIntent.putExtra(
            "com.dalvovik.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio445523_track_descriptions);
        expandIntent.putExtra(
            "com.dalvovik.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio445523_track_types);
        expandIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME",
            "Audio445523_playlist.json");
        expandIntent.putExtra(
            "com.dalvovik.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist afterwards. The list then
     * scrolls to the position savePlaybackState stored under "listIndex" in the activity's own
     * preferences.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio445523));
        } else {
            final PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences p = getPreferences(MODE_PRIVATE);
        if(p != null) {
            final int index = p.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a paused track of this playlist is not restarted. autoPlayTrack is consumed even when
        // nothing plays. Without a service, both markers stay set for onServiceConnected.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if(!autoPlayPending) {
                    return;
                }
                boolean isPlaying = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences(MODE_PRIVATE), which stores list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvovik.acc.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException
     * if the stored name is not a RepeatMode constant. The fallbacks to the playlist, the service
     * and OFF only apply when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences p = getPrefs();
        final Playlist.RepeatMode repeatMode = p != null
            ? Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
        if(repeatMode == null) {
            if(playlist != null) {
                return playlist.repeatMode;
            }
            if(audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme for playback order: stored name, SEQUENTIAL by default, and the playlist,
     * service and SEQUENTIAL fallbacks only when there are no preferences.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        final SharedPreferences p = getPrefs();
        final Playlist.PlaybackOrder ord = p != null
            ? Playlist.PlaybackOrder.valueOf(p.getString("PLAYLIST_MODE",
                Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
        if(ord == null) {
            if(playlist != null) {
                return playlist.playbackOrder;
            }
            if(audioService != null) {
                return audioService.getPlaybackOrder();
            }
            return Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return ord;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshList can
     * scroll back to it. It also stores the playlist's player state name and current index, which
     * may be -1.
     */
    private void savePlaybackState() {
        if(layoutManager == null) {
            return;
        }
        int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(topIndex == RecyclerView.NO_POSITION) {
            topIndex = 0;
        }
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if(p != null) {
            SharedPreferences.Editor e = p.edit();
            if(e != null) {
                e.putInt("listIndex", topIndex);
                if(playlist != null) {
                    e.putString("playerState", playlist.playerState.name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }

    /**
     * The main gate for UI updates: true only when the service is connected and its playlist is
     * the same playlist as the activity's.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Runtime write-settings permission exists from API 23 (M); earlier versions grant it at
     * install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE blocks ringtone
     * actions.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager
            = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tManager == null
            || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh menu item with a spinning ProgressBar. When the menu has not been
     * created yet, the request is remembered and replayed in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The flag is cleared even without a menu item, so a stopped animation is not restarted when
     * the menu is built later.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on every call, because onStop nulls it. If the service plays this
     * playlist, the bar is enabled, sized to the track duration, positioned, and driven by
     * progressUpdater while playing. Otherwise the bar, times, title and blink are reset and the
     * rows redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when none is shown yet or it
                    // reads no_track, so error messages or cleared titles are not overwritten.
                    if(titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int pos = audioService.getCurrentPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int total = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as "0:00".
                    setTotalTimeText(total != -1 ? TimeFormat.format(total) : "0:00");
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // The track is not prepared yet, so the bar stays at 0 until a later update.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {

                            // Only user drags seek. Programmatic setProgress calls from the
                            // updater and receivers also fire this callback, and without the check
                            // they would seek the player.
                            if(fromUser && audioService != null) {
                                if(isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(
                                    TimeFormat.format(progress));
                            }
                        }
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if(listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist must be set as the manager's current playlist before the SAVE intent, since the
     * manager saves that object to the JSON file.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
            "com.dalvovik.acc.Audio445523.PlaylistManager.action.SAVE", null,
            this, Audio445523_PlaylistManager.class);
        saveIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME",
            "Audio445523_playlist.json");
        Audio445523_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlink() {
        if(blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Ends the pause blink and forces the time visible, so a blink stopped mid-cycle never leaves
     * the time hidden.
     */
    private void stopTitleBlink() {
        if(blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are redrawn from the stored preference values, not from the playlist
     * objects.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored.
        if(position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu,
        final int itemPosition) {

        // The item ID carries the track position and the group ID the action, which
        // onContextItemSelected decodes. Positions outside the playlist get an empty menu. The
        // ringtone entry also requires telephony, matching setAudioAs's check.
        if(playlist != null && playlist.isValidIndex(itemPosition)) {
            final AudioItem item = playlist.getItem(itemPosition);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, itemPosition,
                    0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, itemPosition,
                    0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, itemPosition,
                    0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, itemPosition,
                    0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(MENU_GROUP_SHARE, itemPosition,
                    0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445523_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected boolean isDetailActivity() {
        return false;
    }
    @Override protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettingsAndSetAs.
     * If writing is now allowed, the stored request continues to the storage-permission step;
     * otherwise it is dropped.
     */
    @Override protected void onActivityResult(final int requestCode,
        final int resultCode, final Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRequestPosition != -1) {
                    requestStorageAndSetAs(pendingRequestCode,
                        pendingRequestPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and starts its current index, or 0 without a
     * playlist, with player type 0.
     */
    @Override public void onClick(final View v) {
        if(v == null) {
            return;
        }
        int id = v.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                final Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the local current index moves and the rows are redrawn to show it.
            if(isPlayingCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle based on the stored mode and shows a
            // confirmation toast.
            if(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getRepeatMode();
            // Each tap advances the repeat mode cyclically: OFF to ONE_TRACK, then ALL_TRACKS,
            // then back to OFF.
            switch(mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the track position set in onCreateTrackContextMenu; -1 means the item did
        // not come from that menu and goes to the superclass.
        final int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        if(groupId == MENU_GROUP_TRACK_INFO) {
            if(playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null) {
                    // Only the item is stored here; showDialog leads to onPrepareDialog, which
                    // starts the matching fetch task.
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_LOAD_ID);
                }
            }
            return true;
        }
        switch(groupId) {
            case MENU_GROUP_RINGTONE: {
                if(ringtoneEnabled) {
                    // When writing system settings is already allowed, the storage-permission step
                    // runs directly; otherwise the settings screen is shown first. The codes 1, 2
                    // and 3 select ringtone, notification and alarm.
                    if(canWriteSettings()) {
                        requestStorageAndSetAs(1, position);
                    } else {
                        requestWriteSettingsAndSetAs(1, position);
                    }
                }
                return true;
            }
            case MENU_GROUP_NOTIFICATION: {
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        requestStorageAndSetAs(2, position);
                    } else {
                        requestWriteSettingsAndSetAs(2, position);
                    }
                }
                return true;
            }
            case MENU_GROUP_ALARM: {
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        requestStorageAndSetAs(3, position);
                    } else {
                        requestWriteSettingsAndSetAs(3, position);
                    }
                }
                return true;
            }
            case MENU_GROUP_SHARE: {
                if(shareEnabled) {
                    Intent sendIntent = null;
                    if(playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            // Falls back to a listening_to message naming the app when the built
                            // text is empty.
                            final String text = buildNowPlayingText(audioItem);
                            final String message = text.length() == 0
                                ? getString(R.string.listening_to,
                                    AppInfo.getAppName(this, accentColor))
                                : text;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if(sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }
            // download, then play
            case 11: {
                // Download-then-play for a downloadable, non-live track. It builds a PendingIntent
                // that plays this position in AudioService, carrying the playlist ID, manager
                // prefix, title and a second PendingIntent that reloads the playlist JSON. The
                // cache service receives it with the download request, either through a direct
                // call or through a DOWNLOAD intent.
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise match and
                        // replace one another.
                        final int autoPlayIntentId = IdGenerator.next();
                        final Playlist listPlaylist = playlist;
                        final String title = audioItem.title;

                        Intent playIntent = new Intent(
                            "com.dalvovik.acc.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX",
                            position);
                        playIntent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
                        if(listPlaylist != null) {
                            playIntent.putExtra(
                                "com.dalvovik.acc.extra.PLAYLIST_ID",
                                listPlaylist.playlistId);
                        }
                        playIntent.putExtra(
                            "com.dalvovik.acc.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio445523_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvovik.acc.extra.TITLE",
                                title);
                        }
                        Intent loadIntent = Audio445523_PlaylistManager
                            .createLoadIntent(this, "Audio445523_playlist.json");
                        playIntent.putExtra(
                            "com.dalvovik.acc.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                            this, autoPlayIntentId, playIntent, 0);
                        // Without a PendingIntent nothing is downloaded; the error toast is shown
                        // instead.
                        if(pendingIntent == null) {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false,
                                true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.dalvovik.acc.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra(
                                "com.dalvovik.acc.extra.FROM_URI",
                                audioItem.uri);
                            cacheIntent.putExtra(
                                "com.dalvovik.acc.extra.AUTOPLAY", true);
                            cacheIntent.putExtra(
                                "com.dalvovik.acc.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // download only
            case 12: {
                // Download without auto-play. A bound cache service is called directly; otherwise
                // a DOWNLOAD intent with AUTOPLAY false starts it.
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                            "com.dalvovik.acc.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        cacheIntent.putExtra(
                            "com.dalvovik.acc.extra.FROM_URI",
                            audioItem.uri);
                        cacheIntent.putExtra(
                            "com.dalvovik.acc.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs a connected cache service; without one the selection is
                // consumed silently.
                if(playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop only act when the selected row is the current track of the playlist
            // the service is playing.
            case 16: {
                if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setShuffleOnPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setShuffleOnPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                return true;
            }
            // replay from the beginning
            case 18: {
                // For the current track, the player seeks to 0 and the cached progress is reset.
                // For any other track, only the cache service's stored progress is reset, which
                // needs a connected cache service. Rows are redrawn only when something changed.
                if(audioService != null && playlist != null) {
                    boolean result = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setShuffleOnPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemPath(position), 0);
                        }
                        result = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemPath(position), 0);
                        result = true;
                    }
                    if(result) {
                        final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if(listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file, by direct call when the cache service is bound or through a
            // DELETE intent otherwise.
            case 19: {
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                            "com.dalvovik.acc.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        cacheIntent.putExtra(
                            "com.dalvovik.acc.extra.FROM_URI",
                            audioItem.uri);
                        startService(cacheIntent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first, so findViewById below can see the views of the content
        // layout.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445523_activity_title);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated ID, the inflated layout keeps the ID from its own root
            // view. A null result from inflate hides the stub.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton
            = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton
            = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in later methods, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1) {
            accentColor = AppInfo.getAppIconRes(this);
        }

        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            // A restored pending fetch also counts as restoring track info. This affects the
            // maximum playlist age chosen below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable(
                "GettingTrackInfo");
            if(pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription
                = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is re-applied at once, so the screen does not flash no_track before
            // the service connects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        // Three cases. If the manager is not loading and the playlist is expandable, the saved
        // copy is loaded. If it is not expandable, the playlist is built from resources and shown
        // at once. If a load is already running, its broadcast is awaited, and the spinner
        // restarts if an expand is in progress.
        if(!Audio445523_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio445523_track_types,
                R.array.Audio445523_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // A fresh start accepts a saved copy up to DateUtils.DAY_IN_MILLIS old (86,400,000
                // ms). While the info dialog is shown or restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.fileKey = "Audio445523/playlist_870229_739462_445523";
                builder.fromResources(this,
                    R.array.Audio445523_track_files,
                    R.array.Audio445523_track_titles,
                    R.array.Audio445523_track_descriptions,
                    R.array.Audio445523_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio445523_track_types,
                    R.array.Audio445523_track_files);
                // Recomputed only on first creation; on recreation the saved flags from the bundle
                // are kept.
                needRefresh = playlistExpandable;
            }
            if(Audio445523_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if(disp != null) {
            displayRotation = disp.getRotation();
        }
        // -1 makes applyTheme take its colours from the toolbar theme until onToolbarSwatchReady
        // provides a colour.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch(id) {
            case DIALOG_TRACK_INFO_ID: {
                // The inflated view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface,
                            final int which) {

                            // OK and cancel both clear the flag, so a later onPrepareDialog or a
                            // saved state does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case DIALOG_TRACK_INFO_LOAD_ID: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // showDialog builds a fresh one. Without a running task the cancel only
                        // closes the dialog.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOAD_ID);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is either forced onto the toolbar with its icon or removed from the
        // menu entirely.
        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists, and an animation requested
        // earlier is started now that the item is available.
        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // cancel(true) also interrupts the task's thread. pendingItem and audioService are dropped
        // with the task.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position first, then rebuilds the playlist through the manager.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // Prefers the service's now-playing text when the service is prepared, followed by the
            // current item's URI when that item shares it. Without a prepared service it uses the
            // local current track. An empty result becomes a listening_to message with the app
            // name.
            case R.id.share: {
                String message = "";
                if(audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioSource = audioService.getCurrentItem();
                    if(audioSource != null && audioSource.sharesUri()) {
                        if(message.length() > 0) {
                            message += " ";
                        }
                        message += audioSource.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                final String text = message.length() == 0
                    ? getString(R.string.listening_to,
                        AppInfo.getAppName(this, accentColor))
                    : message;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // These selections update the mode silently, since the message is null, and report
            // false, so the superclass also receives the item.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if(!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written on every pause, so refreshList can
        // restore them on the next creation.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Does nothing unless the dialog is meant to be showing and its view exists.
        if(id == DIALOG_TRACK_INFO_ID) {
            if(!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView
                = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleTextView != null) {
                final String title = trackTitle != null
                    && trackTitle.length() > 0 ? trackTitle
                        : getString(R.string.track_has_no_title);
                titleTextView.setText(title);
            }

            final View artistHeading
                = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine
                = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView
                = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text only when its value is non-empty; otherwise all three are hidden.
            if(trackArtist != null && trackArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if(artistTextView != null) {
                    artistTextView.setText(trackArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if(artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            final View albumHeading
                = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView
                = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackAlbum != null && trackAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if(albumTextView != null) {
                    albumTextView.setText(trackAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if(albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            final View yearHeading
                = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView
                = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackYear != null && trackYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if(yearTextView != null) {
                    yearTextView.setText(trackYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if(yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading
                = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine
                = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastTextView
                = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackShoutcast != null && trackShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if(shoutcastTextView != null) {
                    shoutcastTextView.setText(trackShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if(shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading
                = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine
                = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView
                = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackDescription != null && trackDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if(descriptionTextView != null) {
                    descriptionTextView.setText(trackDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView sv
                        = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(sv != null) {
                        // The scroll is posted so it runs after the dialog lays out the
                        // description; scrolling before layout would have no content height to
                        // move through.
                        sv.post(new Runnable() {
                            @Override public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if(descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if(id == DIALOG_TRACK_INFO_LOAD_ID) {
            final AudioItem audioItem = pendingItem;
            // Live streams whose URL is not the recorded bad one get a stream-metadata task.
            // Otherwise the dialog opens at once with empty metadata.
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    if(isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        final Audio445523Closure16 callback
                            = new Audio445523Closure16(this, audioItem);
                        final ShoutcastInfoTask loadTask = new ShoutcastInfoTask(callback);
                        pendingTask = loadTask;
                        loadTask.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfoDialog(audioItem, AudioSource.empty());
                    return;
                }
                pendingItem = audioItem;
                final Audio445523Closure17 callback
                    = new Audio445523Closure17(this, audioItem);
                // Bundled assets are opened from the playlist's asset folder. Folder "music" with
                // URI "a.mp3" gives "music/a.mp3", and a null or empty folder uses the URI alone.
                // Other items are fetched by URL.
                if(audioItem.isLocalAsset()) {
                    final AssetTrackInfoTask loadTask = new AssetTrackInfoTask(callback);
                    pendingTask = loadTask;
                    try {
                        final String assetPath = audioItem.uri;
                        final String assetFolder = playlist != null ? playlist.assetFolder : null;
                        final String path = assetFolder != null && !"".equals(assetFolder)
                            ? assetFolder + "/" + assetPath : assetPath;
                        loadTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path) });
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Audio445523Closure18(this, audioItem));
                        }
                        return;
                    }
                }
                final UrlTrackInfoTask loadTask = new UrlTrackInfoTask(callback);
                pendingTask = loadTask;
                loadTask.execute(new String[] { audioItem.uri });
                return;
            }
            // The dialog was prepared with no pending item, for example after a cancelled fetch;
            // another runnable is posted to the handler.
            if(handler != null) {
                handler.post(new Audio445523Closure19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // set checked state for shuffle state menu
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // The radio items are checked from the stored preferences, so the menu matches the
        // indicators even after another screen changed the modes.
        if(shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if(shuffleSubmenu != null) {
                MenuItem item = shuffleSubmenu.findItem(
                    getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        // set checked state for repeat state menu
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if(repeatSubmenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unexpected mode check the repeat-off item.
                int resId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem item = repeatSubmenu.findItem(resId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
        final String[] permissions, final int[] grantResults) {

        // Codes 1, 2 and 3 come from requestStorageAndSetAs. An empty grantResults array, which
        // occurs when the request is interrupted, counts as a refusal. The pending request is
        // cleared whatever the outcome.
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAudioAs(pendingRequestPosition,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAudioAs(pendingRequestPosition,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAudioAs(pendingRequestPosition,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning to an expandable playlist, an expanded playlist is expanded again and a
        // saved one is reloaded with a one-day maximum age. Other statuses leave the list as it
        // is.
        if(playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus playlistStatus
                = Audio445523_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key names here must match the ones onCreate reads back.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if(showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // A START intent with player type 0 binds the player service, unless a connection exists
        // or is pending. The cache service's bound flag comes straight from bindService's return
        // value.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.dalvovik.acc.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound) {
            cacheBound = bindService(new Intent("com.dalvovik.acc.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start with LocalBroadcastManager, and onStop
        // unregisters it and nulls the field.
        if(audioReceiver == null) {
            final IntentFilter stateFilter
                = new IntentFilter("com.dalvovik.acc.broadcast.STATE_CHANGED");
            stateFilter.addAction(
                "com.dalvovik.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.dalvovik.acc.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.dalvovik.acc.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.dalvovik.acc.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, stateFilter);
        }

        if(ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.dalvovik.acc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvovik.acc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.dalvovik.acc.Audio445523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.dalvovik.acc.Audio445523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.dalvovik.acc.Audio445523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.dalvovik.acc.Audio445523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.dalvovik.acc.Audio445523.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Controls are drawn from the last known service state before the new connection reports.
        updateControls();
    }

    @Override protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if(playlistExpandable
            && !Audio445523_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a connection still pending, and resetting both flags lets the next
        // onStart bind again.
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so later calls find them again. With seekBar null,
        // progressUpdater stops rescheduling.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override protected void onToolbarSwatchReady(final int color,
        final int minTitleTextColor) {

        // -1 means no swatch colour; the control bar background is then left alone, but the title
        // text colour is still applied.
        if(color != -1) {
            toolbarColor = color;
            final LinearLayout musicControls
                = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(minTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // PLAYLIST_LOADED: whether the service should receive the new playlist is decided
            // before the activity's playlist is replaced. It should when the service has no
            // playlist or holds the same playlist as before. The loaded playlist takes the stored
            // modes and is synced, shown and saved again.
            final String action = intent.getAction();
            if("com.dalvovik.acc.Audio445523.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                final boolean isPlaying = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                final Playlist loaded = Audio445523_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    savePlaylist();
                    if(isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    if(audioService != null && isPlayingCurrent()
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if("com.dalvovik.acc.Audio445523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from resources.
                expandPlaylist();
                return;
            }
            // PLAYLIST_EXPANDED follows the loaded path without saving, because the manager saves
            // after expanding, and it ends the refresh spinner.
            if("com.dalvovik.acc.Audio445523.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                final boolean isPlaying = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                final Playlist loaded = Audio445523_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if(isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts carry a status to act on, and of the error statuses only
            // ERROR_EXPANDING stops the spinner. PlaylistStatus.valueOf throws for a status name
            // it does not know.
            if(!"com.dalvovik.acc.Audio445523.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.dalvovik.acc.Audio445523.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String status = intent.getStringExtra(
                    "com.dalvovik.acc.PlaylistManager.extra.STATUS");
                if(status != null) {
                    final PlaylistStatus playlistStatus
                        = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another screen's playback does not change these controls.
            if(!isPlayingCurrent()) {
                return;
            }

            if("com.dalvovik.acc.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                    "com.dalvovik.acc.extra.STATE");
                // Enum.valueOf throws if the state extra is missing or unknown. Preparing shows
                // the new title with pause and zero progress. Stopped resets the controls and
                // clears a real title. Playing runs updateControls, which restarts the progress
                // loop. Paused starts the blink.
                switch(AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if(statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change, rows are redrawn so their playing markers update.
                final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }
            if("com.dalvovik.acc.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A position broadcast without the seek extra moves the bar to 0.
                    final int pos = intent.getIntExtra(
                        "com.dalvovik.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                return;
            }
            if("com.dalvovik.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra(
                    "com.dalvovik.acc.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text that arrives while the service is
                // stopped and a title is shown is blanked, matching the Stopped branch above.
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if(audioService != null
                    && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
                return;
            }
            // Error broadcasts show their message in the title line; TRACK_CHANGED needs no
            // handling here.
            if(!"com.dalvovik.acc.broadcast.TRACK_CHANGED".equals(action)
                && "com.dalvovik.acc.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                    "com.dalvovik.acc.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the player
    final class PlaybackCacheTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute(). doInBackground reads this activity's fields
         * from the worker thread.
         */
        Audio445523 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist list = activity.playlist;
            final AudioService player = activity.audioService;
            boolean changed = false;
            // Two passes, chosen by whether a player is connected. Both unpin entries whose file
            // is missing or unreadable, and either pin downloaded entries whose file exists or
            // reset them to NONE. With a player, queued downloads also start, stale playing states
            // stop, and the current item takes its state from the player.
            if(list != null && activity.audioCacheService != null) {
                final boolean storageReadable = CachePolicy.isAvailable();
                final boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if(player != null) {
                    final boolean isCurrentPlaylist = list.isSamePlaylist(
                        player.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands for "no
                    // current item", so no row matches as current.
                    final AudioItem currentItem = isCurrentPlaylist
                        ? player.getCurrentItem() : AudioItem.empty();
                    final int count = list.size();
                    changed = false;
                    // Cancellation is checked before each item, so onStop's cancel ends long lists
                    // promptly.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = list.getItem(i);
                        if(item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameTrack(currentItem);
                            if(activity.audioCacheService.isDownloading(uri)) {
                                final CacheItem cacheItem
                                    = activity.audioCacheService.getItem(uri);
                                if(cacheItem.pinned) {
                                    if(!(storageReadable
                                        && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageReadable
                                        && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when the cache policy allows it
                                // and the item is downloadable and not a live stream.
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the track is
                            // skipped without a change.
                            if(isCurrentPlaylist && isCurrentItem) {
                                final CacheItem.CacheState newState;
                                if(player.isPlaying()) {
                                    newState = player.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                } else {
                                    if(!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int count = list.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = list.getItem(i);
                        if(item != null) {
                            final String uri = item.uri;
                            if(activity.audioCacheService.isDownloading(uri)) {
                                final CacheItem cacheItem
                                    = activity.audioCacheService.getItem(uri);
                                // Without a player, pinned entries with a readable file and
                                // unpinned entries that are not DOWNLOADED are skipped. All other
                                // entries are corrected and counted as a change.
                                if(cacheItem.pinned) {
                                    if(storageReadable
                                        && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageReadable
                                        && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed for the raw AsyncTask signature and cast back in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;
            // The list is redrawn on the UI thread only when the pass finished uncancelled and
            // changed at least one cache entry.
            if(!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
