/*
 * Runs a playlist screen that plays audio tracks through a bound AudioService and shows download
 * and cache state through a bound AudioCacheService. onCreate builds the playlist directly from
 * resource arrays, or asks Audio445521_PlaylistManager to load or expand it; the result comes back
 * as a local broadcast handled by PlaylistManagerReceiver. onStart binds both services and
 * registers the local receivers, and onStop undoes all of it. Transport commands go to the service
 * as startService intents, and the service reports state, position and now-playing text back
 * through broadcasts that AudioServiceReceiver turns into seek bar, time and title updates.
 * Shuffle and repeat modes are kept in SharedPreferences and copied onto both the activity's
 * playlist and the service's playlist, while track context menus set sounds after a permission
 * chain, share, download, or open a track info dialog filled by background tasks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio445521 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener
   , PlaylistAdapter.TrackContextMenuListener
{
    /**
     * -1 means the icon resource has not been looked up yet. onCreate resolves it once through
     * AppInfo.getAppIconRes, and the share paths pass it to AppInfo.getAppName when they need the
     * app name as fallback text.
     */
    int appIconRes = -1;

    /**
     * Cached lazily by findViewById in onCreate and updatePlayPauseButtons. updatePlayPauseButtons
     * shows exactly one of the two buttons at a time, depending on whether this activity's
     * playlist is the one playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Codes 1 to 3 do two jobs. They are the request codes passed to
     * ActivityCompat.requestPermissions, and they are the pending sound type that later maps to a
     * RingtoneManager type. Code 50 is the startActivityForResult code for the write-settings
     * screen and must differ from 1 to 3 so onActivityResult can tell the two flows apart.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static final int SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * These two fields carry the chosen sound type and track index across the asynchronous
     * dialogs, the system settings screen and the permission result. A value of -1 in either means
     * nothing is pending, and each branch that ends the chain resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is kept so that showToast can change its text and show it again, instead of
     * building a new toast for every shuffle or repeat change.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * Looked up again by updatePlayerUi and dropped in onStop. Its max is the service's duration
     * and its progress is the service's position, both formatted for display by TimeFormat.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The background color of the music_controls bar, set only when onToolbarSwatchReady gets a
     * swatch color other than -1.
     */
    private int toolbarColor;
    /**
     * accentColor tints active controls and text, and dimColor tints the shuffle and repeat
     * indicators while those modes are off. Both keep this initial value until applyToolbarColors
     * runs, which onCreate triggers at its end.
     */
    private int accentColor = -0x20000001;
    private int dimColor = -0x20000001;
    /**
     * Works out the accent and dim colors and tints every control that exists. An argument of -1
     * means no swatch accent is available, so the foreground color of the toolbar_theme attribute
     * is used instead; if that attribute resolves to nothing, the previous accentColor is kept.
     * dimColor is derived from the final accent under the same theme. onCreate calls this with -1,
     * and onToolbarSwatchReady calls it with the swatch accent.
     */
    private void applyToolbarColors(int accentColor) {

        if (accentColor == -1) {
            // this means toolbar is not being themed, so we should use theme color instead
            final int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, themeResource));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        // dimColor starts out equal to the accent. Without a toolbar theme, the off-state
        // indicators are therefore tinted the same as the active ones.
        dimColor = this.accentColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.dimColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, themeResId), this.accentColor);
        }

        // Each view is null-checked because the controls come from a ViewStub that onCreate may
        // fail to inflate, and the layout may leave out some of them.
        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        final TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }

        final ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start dimmed here. updateShuffleIcon and updateRepeatIcon switch them
        // to the accent when their mode is on.
        final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        final int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the intent is sent, because the intent
                // carries only an index into whatever list the service holds at that moment.
                audioService.setPlaylist(playlist);
                // Reset before a user-started play, as the other play paths in this class also do.
                audioService.errorCount = 0;
                final Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                // The track to play is the playlist's current cursor, so an earlier prev or next
                // tap while nothing was playing decides which track starts. Without a playlist,
                // index 0 is sent.
                final int trackToPlay = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", trackToPlay);
                playIntent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getPlaybackEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // This checks only that the service holds the same playlist. The command is sent even
            // when the service is paused or stopped on that list.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Only the local cursor moves and no audio starts. notifyDataSetChanged redraws
                // every row so the highlighted current track follows the cursor.
                playlist.moveToPrevious();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this,  audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL is passed because this move comes from a user tap rather than from a
                // track ending.
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The current order is read through getPlaybackOrder, which reads SharedPreferences.
            // The saved value, not the playlist object, therefore decides which way the toggle
            // goes.
            if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF. Every step is saved and confirmed with a toast by setRepeatMode.
            switch (getRepeatMode()) {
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
            }
        }
    }

    /**
     * Reconciles this screen with the service once binding completes. The service instance comes
     * from the binder's serviceRef and may be null, which the checks below handle. If the service
     * already holds a non-empty playlist that isSamePlaylist accepts, the activity adopts the
     * service's object. If the service holds nothing or an empty list, the activity's list is
     * pushed to it. A different, non-empty service playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, times and buttons reflect the service before the
            // paused-blink check and any auto-play below.
            updatePlayerUi();
            // A service paused on this playlist starts the time-label blink, matching what
            // AudioServiceReceiver does when a Paused state arrives.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this assignment, the activity and the service share one Playlist
                        // object. Cursor moves and shuffles made by either side are then visible
                        // to both, and the adapter is pointed at the same object.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setShuffleOnPlay(false);
                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced, so a later play request
                    // has this screen's tracks to work from.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setShuffleOnPlay(false);
                }
                // autoPlayTrackIndex comes from the launching intent's AutoPlayTrack extra. It is
                // reset to -1 after one use so a later rebind does not start the same track again.
                // A requested index takes precedence over startAtFirstTrack, and both flags are
                // cleared.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startAtFirstTrack = false;
                } else if (startAtFirstTrack) {
                    playTrack(0);
                    startAtFirstTrack = false;
                }
            }

            // Icons are redrawn after the connection because the playlist object may have just
            // been swapped for the service's one.
            updateShuffleIcon(getPlaybackOrder());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Set from bindService's return value in onStart and again on connection. Cleared on
     * disconnection and in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * When the cache service connects, this selects its file, loads the saved cache state, and
     * then starts a fresh CacheSyncTask that matches the playlist against that state. onStop
     * cancels the task before unbinding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // selectFile comes before loadCache, and the sync task is started only after both
            // calls return.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadCache("Audio445521_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reaches the playlist, the player and the cache service through this
            // reference, so it must be set before execute.
            cacheTask.activity = Audio445521.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private CacheCallbacks cacheCallbacks;

    /**
     * True when the service's playlist is the same playlist as this screen's, whether playing,
     * paused or stopped. Transport buttons, seek handling, the broadcast receiver and the button
     * display all depend on this test.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Writing system settings became a special grant in API 23 (M). On older versions this method
     * reports true, so only the storage step is needed there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the device reports a phone type. A missing TelephonyManager also counts as
     * telephony, which keeps the ringtone option in that case. Both the ringtone menu entry and
     * setTrackAsSound depend on this.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of setting a track as a system sound when the app cannot yet write settings. OK
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues with the storage step. Negative, any other button, or cancelling
     * the dialog clears the pending pair.
     */
    private void requestWriteSettingsThenSetSound(final int type,
            final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the settings screen directly on this app's
                                // entry.
                                intent.setData(Uri
                                        .parse("package:com.dalvovik.acc"));
                                startActivityForResult(intent,
                                        SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step: WRITE_EXTERNAL_STORAGE. If the permission is missing and Android asks for a
     * rationale, a confirm dialog comes first; otherwise the permission is requested directly. The
     * request code is the sound type itself, so onRequestPermissionsResult can tell ringtone,
     * notification and alarm apart. If the permission is already granted, the sound is set at once
     * and the pending pair is cleared.
     */
    private void requestStorageThenSetSound(final int type,
            final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                    final int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio445521.this, new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        }, type
                );
            }
        } else {
            // Maps the request code to a RingtoneManager type: 1 is ringtone, 2 is notification
            // and 3 is alarm.
            switch (type) {
                case RINGTONE_PERMISSION_REQUEST:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setTrackAsSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent) {
        switch (requestCode) {
            case SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    // Both values must still be set. A dialog cancellation along the way would
                    // have reset them to -1.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStorageThenSetSound(pendingPermissionType,
                                pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super is also called for request 50, after the handling above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The final step, reached only after the permissions are settled. It requires mounted external
     * storage, a playlist, a valid index, a track that is not a live stream, and telephony when
     * the type is ringtone. When all of these hold, the item, the playlist's asset folder and the
     * type are passed to SetRingtoneService. Any failed check shows a matching error toast
     * instead.
     */
    private void setTrackAsSound(final int index, final int type) {
        final String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                // isValidIndex guards getItem. An out-of-range index becomes null and leads to the
                // error toast.
                final AudioItem audioItem =   (playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if ((hasTelephony()
                            || type != RingtoneManager.TYPE_RINGTONE)) {
                        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        ringtoneIntent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        ringtoneIntent.putExtra("com.dalvovik.acc.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns the user-facing name shown in the error toasts. Any other type throws, and the
     * callers in this class pass only these three RingtoneManager constants.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu,
            final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // The header shows the track title when the item exists. Only then is the
                // track-info entry added.
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, the same test setTrackAsSound uses.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            final int type = item.getGroupId();
            switch (type) {
                // Track info. Both branches store the item and open the progress dialog.
                // onPrepareDialog then picks the fetch task from the item type.
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                pendingItem = audioItem;
                                showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            } else {
                                pendingItem = audioItem;
                                showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        }
                    }
                    break;
                // Groups 1 to 3 set a system sound. The write-settings step is skipped when the
                // app can already write settings, going straight to the storage step.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(
                                    RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsThenSetSound(
                                    RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(
                                    NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsThenSetSound(
                                    NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(
                                    ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsThenSetSound(
                                    ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                // Shares a text description of the chosen track. The text falls back to a
                // listening-to line with the app name when it comes out empty. Without an item or
                // a playlist, an error toast is shown instead and the item still counts as
                // handled.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String messageText;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                messageText = getNowPlayingText(audioItem);
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appIconRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        messageText);
                            } else {
                                messageText = getString(
                                        R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, messageText,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageText = getString(R.string.error_no_playlist);
                            Toast.makeText(this, messageText,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Resets saved progress for a track. For the track currently playing from this
                // playlist, playback is also moved back to the start. For any other track, only
                // the cache service's stored progress goes back to 0. Rows are redrawn only when
                // something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setShuffleOnPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemPath(index), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemPath(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloads the track for offline use without playing it. The bound cache service
                // is used directly when available; otherwise a DOWNLOAD intent starts the cache
                // service with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("com.dalvovik.acc.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvovik.acc.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dalvovik.acc.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Downloads the track and then plays it. A PLAY intent is built for AudioService
                // carrying the index, playlist id, manager prefix, title, and a PendingIntent that
                // reloads the playlist json. It is wrapped in its own PendingIntent, which the
                // cache side receives to fire after the download.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // IdGenerator request codes keep each PendingIntent distinct. Without
                            // them, two PendingIntents whose intents differ only in extras would
                            // match and share the extras of the first.
                            final int requestType = IdGenerator.next();
                            final Playlist nextPlaylist = playlist;
                            final String nextTitle = audioItem.title;
                            final Intent playIntent =
                                    new Intent("com.dalvovik.acc.audio.action.PLAY", null, this,
                                            AudioService.class);
                            playIntent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);

                            if (nextPlaylist != null) {
                                playIntent.putExtra("com.dalvovik.acc.extra.PLAYLIST_ID",
                                        nextPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.dalvovik.acc.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio445521_PlaylistManager.getActionPrefix());
                            if (nextTitle != null && !nextTitle.isEmpty()) {
                                playIntent.putExtra("com.dalvovik.acc.extra.TITLE",
                                        nextTitle);
                            }
                            // The load intent lets the service side rebuild this playlist from
                            // Audio445521_playlist.json if this activity is gone when playback
                            // starts.
                            final Intent continueIntent = Audio445521_PlaylistManager
                                    .createLoadIntent(this, "Audio445521_playlist.json");
                            playIntent.putExtra("com.dalvovik.acc.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator
                                            .next(), continueIntent, 0));

                            final PendingIntent playPending =
                                    PendingIntent.getService(this, requestType, playIntent, 0);
                            if (playPending != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true,
                                            playPending);
                                } else {
                                    final Intent downloadIntent =
                                            new Intent("com.dalvovik.acc.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvovik.acc.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.dalvovik.acc.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvovik.acc.extra.AUTOPLAY_INTENT",
                                            playPending);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getPlaybackEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Cancels an in-progress download. This needs the bound cache service; there is no
                // intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent downloadIntent =
                                        new Intent("com.dalvovik.acc.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvovik.acc.extra.FROM_URI",
                                        audioItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(index);
                    getPlaybackEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop, but only when the chosen row is the current
                // track of the playlist the service is playing. Rows of other tracks do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setShuffleOnPlay(false);
                            final Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setShuffleOnPlay(false);
                            final Intent stopIntent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Applies the order to the activity's playlist, shuffling it for SHUFFLE, and then to the
     * service's playlist. The service list is reshuffled only when there is no local list or
     * sharesOrderWith reports that the two lists do not share an order. The order is saved as
     * PLAYLIST_MODE with a synchronous commit. The options menu passes null, so no toast appears
     * there.
     */
    private void setPlaybackOrder(final Playlist.PlaybackOrder order,
            final String toastString) {
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist =
                (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(order);
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * The service is updated first, then the local playlist, the icon and the REPEAT_MODE
     * preference. A null or empty toast text skips the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * SEQUENTIAL and unknown values restore the plain shuffle drawable in the dim color. SHUFFLE
     * only changes the tint to the accent and keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(final Playlist.PlaybackOrder order) {
        final ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. The other modes use the plain repeat
     * drawable, tinted with the accent for ALL_TRACKS and dimmed otherwise.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatView =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * setCurrentTimeText and setTotalTimeText find their view on first use and cache it. Before
     * the controls exist, the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing. onSaveInstanceState saves it, and the
     * broadcast handlers compare it with the no_track placeholder.
     */
    private void setTitleText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Playing counts only for this playlist. For example, when the service plays a different
        // playlist, this screen still shows Play and hides Pause.
        final boolean currentPlaying =
                playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(final String message) {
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
     * "Audio".toLowerCase() gives "audio", so this returns "audio_event".
     */
    private static String getPlaybackEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445521_activity_title);
    }

    /**
     * Flipped on each run of the blink runnable, which shows or hides currentTimeView according to
     * the value before the flip.
     */
    private boolean titleBlinkVisible = false;
    private TextView titleView;
    // toggles the current time view to make it blink
    private BlinkController blinkController =
            new BlinkController(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                (titleBlinkVisible ? View.VISIBLE
                                        : View.INVISIBLE)
                        );
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            }
            );

    /**
     * Matches the playlist against the cache service off the UI thread. For each tracked item: a
     * pinned entry whose file is gone is unpinned, and a DOWNLOADED entry is pinned if its file
     * exists or reset to NONE if not. With a player bound, queued items may start downloading,
     * stale PLAYING or STREAMING marks become STOPPED, and the current track's status follows the
     * player. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        Audio445521 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // Nothing is redrawn after cancellation, which onStop requests, or when the run
            // changed nothing.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            // The playlist and player are read once at the start of the run, while
            // activity.cacheService is read again at each use.
            final Playlist list = activity.playlist;
            final AudioService player = activity.audioService;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // Both policy flags are read once per run. When offline resume is unavailable,
                // cacheExists is false for every entry, so pinned entries get unpinned and
                // downloaded ones reset to NONE.
                final boolean resumeOfflinePlaybackEnabled =
                        CachePolicy.isAvailable();
                final boolean autoCacheOnlineTracksEnabled =
                        CachePolicy.isDownloadAllowed();
                if (player != null) {
                    final boolean currentPlaylist =
                            list.isSamePlaylist(player.getPlaylist());
                    // For a different playlist, AudioItem.empty() stands in for the current item,
                    // so isSameTrack compares each row against it.
                    final AudioItem currentItem = currentPlaylist
                            ? player.getCurrentItem() : AudioItem.empty();
                    final int count = list.size();
                    // Cancellation is checked before every item, so onStop can end a long loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem audioItem =
                                list.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean current =
                                    audioItem.isSameTrack(currentItem);
                            // Only items the cache service reports through isDownloading get pin
                            // and state reconciliation. The status update for the current track
                            // further down runs for every item.
                            if (activity.cacheService.isDownloading(uri)) {
                                final CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cacheExists;
                                    // A file counts as present only when offline resume is
                                    // enabled, the entry has a non-empty file name, and the file
                                    // exists at the service's cached path.
                                    if (resumeOfflinePlaybackEnabled && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File cacheFile = new File(activity.cacheService.getCachedPath(
                                                cacheItem.fileName));
                                        cacheExists = cacheFile.exists();
                                    } else {
                                        cacheExists = false;
                                    }
                                    if (!cacheExists) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists;
                                    if (resumeOfflinePlaybackEnabled && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File cacheFile = new File(activity.cacheService.getCachedPath(
                                                cacheItem.fileName));
                                        cacheExists = cacheFile.exists();
                                    } else {
                                        cacheExists = false;
                                    }
                                    if (cacheExists) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService
                                                .setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    // The list is marked changed whether the entry was pinned or
                                    // reset.
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-caching allowed, a QUEUED entry for a downloadable,
                                // non-live track starts its download here.
                                if (autoCacheOnlineTracksEnabled
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track in this playlist becomes STOPPED.
                                    // For example, after the service moves on to the next track,
                                    // the previous row stops showing as playing.
                                    if (!currentPlaylist || !current) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. A stopped player leaves the
                            // status as it is.
                            if (currentPlaylist && current) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (player.isPaused()) {
                                    activity.cacheService
                                            .setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the pin and downloaded reconciliation runs,
                    // with no playback states.
                    final int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem audioItem =
                                list.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.cacheService.isDownloading(uri)) {
                                final CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cacheExists;
                                    if (resumeOfflinePlaybackEnabled && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File cacheFile = new File(activity.cacheService.getCachedPath(
                                                cacheItem.fileName));
                                        cacheExists = cacheFile.exists();
                                    } else {
                                        cacheExists = false;
                                    }
                                    if (!cacheExists) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists;
                                    if (resumeOfflinePlaybackEnabled && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File cacheFile = new File(activity.cacheService.getCachedPath(
                                                cacheItem.fileName));
                                        cacheExists = cacheFile.exists();
                                    } else {
                                        cacheExists = false;
                                    }
                                    if (cacheExists) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService
                                                .setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
    }

    /**
     * Created during activity construction on the main thread, so posted runnables run on the UI
     * thread. The track-info code uses it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Handles AudioService broadcasts, and ignores all of them unless the service holds this
     * playlist. State changes drive the buttons, the blink, the seek bar and the title, followed
     * by a full list redraw. Position updates move the seek bar. Text updates set the title, with
     * no_track for empty text. Errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            if ("com.dalvovik.acc.broadcast.STATE_CHANGED".equals
                    (action)) {
                final String stateName = intent.
                        getStringExtra("com.dalvovik.acc.extra.STATE");

                // valueOf throws for a missing or unknown name, so the STATE extra must hold the
                // exact name of a PlayerState constant.
                final AudioService.PlayerState state =
                        AudioService.PlayerState
                                .valueOf(stateName);
                switch (state) {
                    // A track is loading: the title takes the service's now-playing text, Pause
                    // shows, the blink stops, and position returns to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows Play and starts the time-label blink, which Preparing, Playing
                    // and Stopped stop again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Playing:
                        // updatePlayerUi reloads duration and position and starts progress
                        // polling, now that the player is running.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvovik.acc.broadcast.POSITION_CHANGED".equals(action)) {
                // The update is dropped when seekBar has not been found yet. updatePlayerUi is
                // what looks it up.
                if (seekBar != null) {
                    final int newPosition = intent
                            .getIntExtra("com.dalvovik.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormat.format(newPosition));
                }
            } else if ("com.dalvovik.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nextText =
                        intent.
                                getStringExtra("com.dalvovik.acc.extra.NOW_PLAYING_TEXT");
                if (nextText != null && nextText.length() != 0) {
                    // For example, while the service is stopped and the title shows a track name,
                    // newly arriving text blanks the title instead of replacing it.
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nextText = "";
                    }
                } else {
                    nextText = getString(R.string.no_track);
                }
                setTitleText(nextText);
            } else if ("com.dalvovik.acc.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvovik.acc.broadcast.ERROR".equals(action)) {
                final String error = intent
                        .getStringExtra("com.dalvovik.acc.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // hands the loaded playlist over to the audio service, keeping the current track selected
    private void applyPlaylistToService(final Playlist newPlaylist) {
        // The service's playlist is replaced only when it is the same object as this.playlist or
        // isSamePlaylist matches it to the new list; otherwise the method returns early. When the
        // lists are the same playlist but different objects, the service's current track is found
        // again in the new list. The old index is used if it still holds that track; otherwise the
        // new list is searched by item and then by URI.
        if (audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldPlaylist.matchesObject(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldPlaylistIndex = oldPlaylist.getCurrentIndex();
                    // Example: the service is on track X at old index 4, but the new list holds
                    // track Y at 4. X is searched for, say found at 7, and the new cursor is set
                    // to 7. If X is not found, the cursor is left unchanged.
                    if (oldPlaylistIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(oldPlaylistIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldPlaylistIndex = newPlaylist.indexOf(audioItem);
                            if (oldPlaylistIndex == -1) {
                                oldPlaylistIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            oldPlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(oldPlaylistIndex);
                    }
                }
                // The player state is copied even when the index step was skipped, so the new list
                // reports the service's playing, paused or stopped state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Handles PlaylistManager broadcasts. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved modes, hand it to the service, and refresh the list and icons.
     * LOADED also saves the list and updates the playback UI, while EXPANDED stops the refresh
     * spinner. NOT_LOADED falls back to expanding from resources, and an ERROR during expanding
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if
        ("com.dalvovik.acc.Audio445521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is reassigned, because afterwards the comparison would
                // be against the new list. It is also true when the service holds no playlist at
                // all.
                final boolean currentlyPlaying =
                        audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)
                        );

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                final Playlist loadedPlaylist =
                        Audio445521_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes from SharedPreferences override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    applyPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaybackOrder());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // When the service was on this playlist, or had none, it is given the new
                    // object here, even if applyPlaylistToService returned early.
                    if (currentlyPlaying) {
                        audioService.setPlaylist(
                                playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.dalvovik.acc.Audio445521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not provide a saved list, so a new one is built from the
                // resource arrays and expanded.
                expandPlaylist();
            } else if ("com.dalvovik.acc.Audio445521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean currentlyPlaying =
                        audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                final Playlist loadedPlaylist =
                                Audio445521_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    applyPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaybackOrder());
                    updateRepeatIcon(getRepeatMode());

                    if (currentlyPlaying) {
                        audioService.setPlaylist(
                                playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.dalvovik.acc.Audio445521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvovik.acc.Audio445521.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws when the STATUS extra is not a PlaylistStatus constant name.
                    final PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvovik.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvovik.acc.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Polls the service position and reschedules itself on the seek bar every 1000 ms while the
     * service is playing. Once playback stops, it stops rescheduling until updatePlayerUi posts it
     * again. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position =
                            audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Uses a fixed preferences name for shuffle and repeat, separate from the activity's own
     * getPreferences file that savePlaybackState uses for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvovik.acc.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Reads REPEAT_MODE, defaulting to OFF. The stored value must be a RepeatMode constant name
     * because valueOf throws otherwise. With no preferences object, this falls back to the
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(prefs
                            .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
                    );
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            order = Playlist.PlaybackOrder.valueOf(prefs
                    .getString("PLAYLIST_MODE",
                            Playlist.PlaybackOrder.SEQUENTIAL.name())
            );
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            } else if (audioService != null) {
                return audioService.getPlaybackOrder();
            } else {
            return Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * The activity's playlist. onCreate builds it, or the load and expand broadcasts replace it,
     * and after onServiceConnected it can be the very object the service holds.
     */
    private Playlist playlist;

    /**
     * The playlist travels to the manager through its static current-playlist slot rather than
     * inside the intent. setCurrentPlaylist must therefore run before startService.
     */
    private void savePlaylist() {
        final Intent playlistIntent =
                new Intent("com.dalvovik.acc.Audio445521.PlaylistManager.action.SAVE", null,
                        this, Audio445521_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME",
                "Audio445521_playlist.json");
        Audio445521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private MenuItem refreshItem;
    private boolean refreshAnimating;

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The builder here carries only the key, the modes and the owner class, and is
     * handed over through the static slot. This local playlist shadows the field, which changes
     * only when PLAYLIST_EXPANDED arrives. The spinner runs until that broadcast or an expanding
     * error.
     */
    private void expandPlaylist() {
        final Intent playlistIntent =
                new Intent(
                        "com.dalvovik.acc.Audio445521.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio445521_PlaylistManager.class
                );
        final Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.fileKey = "Audio445521/playlist_870229_739462_445521";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        final Playlist playlist = builder.build();
        Audio445521_PlaylistManager.setCurrentPlaylist(playlist);
        playlistIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio445521_track_files);
        playlistIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio445521_track_titles);
        playlistIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio445521_track_descriptions);
        playlistIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio445521_track_types);
        playlistIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME",
                "Audio445521_playlist.json");
        playlistIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, so
     * refreshPlaylistAdapter can scroll back to it. The player state name and current index are
     * stored alongside it when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Null until the first connection. onDestroy clears it again.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when bindService is requested so onStart does not bind a second time before
     * onServiceConnected arrives. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags control the context-menu entries and the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;


    /**
     * startAtFirstTrack is set false in onCreate and consumed by onServiceConnected or
     * refreshPlaylistAdapter. autoPlayTrackIndex uses -1 for no request.
     */
    private boolean startAtFirstTrack;
    private int autoPlayTrackIndex = -1;

    /**
     * Stops the blink and leaves the time label visible. It acts only once both the controller and
     * the view exist.
     */
    private void startTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the playback controls from the service. When the service holds this playlist, the
     * seek bar is enabled, and once the player is prepared it gets duration, position, times and,
     * when needed, the title; polling starts if playing. The seek listener is installed again on
     * each call. Otherwise the controls reset to zero, the title shows no_track, and the list is
     * redrawn.
     */
    private void updatePlayerUi() {
        seekBar =
                 (SeekBar)findViewById(R.id.seekbar);
         if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no view is cached, no text exists, or it
                    // shows the placeholder. playTrack clears titleView so the next call here
                    // picks up the new track's text.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(
                                audioService.getNowPlayingText());
                    }

                    int current = audioService.getCurrentPosition();
                        String currentTime;
                    if (current != -1) {
                        seekBar.setProgress(current);
                        currentTime = TimeFormat.format(current);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                        setCurrentTimeText(currentTime);
                    // A duration of -1 is shown as 0:00.
                    int duration = audioService.getDuration();
                    setTotalTimeText(
                            duration != -1 ? TimeFormat.format(duration)
                                                       : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged
                                    (SeekBar seekBar, int progress,
                                     boolean fromUser) {
                                // Only drags by the user seek the player. The setProgress calls
                                // from the updater and the receiver report fromUser as false, so
                                // they do not feed back into seekTo.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isCurrentPlaylistPlaying()) {
                                            audioService.seekTo
                                                    (progress);
                                        }
                                        setCurrentTimeText(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for an item. It starts with the title, followed by whichever of album,
     * artist and shoutcast text exist, joined in parentheses. The URI is appended when the item
     * shares it, and the URI alone is used when there is no title. Example: title "Song", artist
     * "Band", no album and no shoutcast gives "Song (Band)", which is then placed into the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nextText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String shoutcast = audioItem.shoutcast;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
                if (hasAlbum || hasArtist || hasShoutcast) {
                    String detailText = title + " (";
                    if (hasAlbum) {
                        detailText = detailText + album;
                        if (hasArtist) {
                            detailText = detailText + ", " + artist;
                        }
                        if (hasShoutcast) {
                            detailText = detailText + ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        detailText = detailText + artist;
                        if (hasShoutcast) {
                            detailText = detailText + ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        detailText = detailText + shoutcast;
                    }
                    detailText = detailText + ")";
                    nextText = detailText;
                } else {
                    nextText = title;
                }
                // The URI goes after a single space, or stands alone when nothing came before it.
                if (audioItem.sharesUri()) {
                    if (nextText.length() > 0) {
                        nextText = nextText + " ";
                    }
                    nextText = nextText + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nextText = audioItem.uri;
                }
            }
        }
        // A null item, or one with neither title nor URI, still passes through listening_to with
        // an empty argument.
        nextText = getString(R.string.listening_to, nextText);
        return nextText;
    }

    @Override
    public void onTrackClick(final int index) {
        // Negative indexes are ignored before anything else runs.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getPlaybackEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Moves the local cursor, then looks the item up through the adapter. Playback starts only
     * when that item exists and the service reference is set; otherwise only the cursor moves. If
     * the service is not bound yet, it is bound with the same play intent and onServiceConnected
     * refreshes the UI; otherwise the UI is refreshed at once.
     */
    private void playTrack(int index) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            servicePlaylist = playlist;
            servicePlaylist.setCurrentIndex(index);
        }

        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem audioItem =
                (playlistAdapter != null ?
                        playlistAdapter.getItem(index) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setShuffleOnPlay(false);

            final Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", index);

            startService(intent);

            // Forces updatePlayerUi to rewrite the title for the new track.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private int lastRotation = -1;

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into contentAdLayout after the base class's delayed load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout)
                findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
     return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int lightColor,
            final int lightAccent) {
        if (lightColor != -1) {
            this.toolbarColor = lightColor;
            final LinearLayout controls =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(lightAccent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }



    private boolean playlistExpandable;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Sets up the screen and decides how the playlist is obtained. The controls stub is inflated
     * and wired, and the list is prepared. Saved track-info, title and refresh state are restored.
     * If the playlist manager is idle, a non-expandable list is built directly from the resource
     * arrays, while an expandable one is loaded from its saved json. If the manager is still busy,
     * only the refresh state is set and the spinner started, and the broadcast delivers the
     * playlist later.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445521_activity_title);

        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // With the inflated id set to NO_ID, the inflated layout keeps the id of its own root
            // view.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            final View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after inflation because they live in the inflated
        // controls layout.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Intent intent;
        boolean restoringTrackInfo;
        if (appIconRes == -1) {
            appIconRes = AppInfo.getAppIconRes(this);
        }

        if (savedInstanceState != null) {
            // pendingItem being non-null means an info fetch was underway when the activity was
            // destroyed, so the restore counts as restoring track info even if the dialog was not
            // showing.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        intent = getIntent();
        if (intent != null) {
            // A track index asked for by the launching intent. It is played once the service and
            // the playlist are both ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        startAtFirstTrack = false;
        // Avoids starting a second load while the manager is still working, for example after a
        // rotation during an expand.
        if (!Audio445521_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio445521_track_types,
                    R.array.Audio445521_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.fileKey = "Audio445521/playlist_870229_739462_445521";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio445521_track_files,
                        R.array.Audio445521_track_titles,
                        R.array.Audio445521_track_descriptions,
                                R.array.Audio445521_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.playbackOrder = getPlaybackOrder();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            } else {
                refreshNeeded = true;
                // The saved list is requested with a maximum age of one day, or 0 when the
                // track-info dialog is showing or being restored.
                loadPlaylist(
                        (!showingTrackInfo && !restoringTrackInfo ?
                                DateUtils.DAY_IN_MILLIS : 0L));
            }
        } else {
            if (savedInstanceState == null) {

                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio445521_track_types,
                                R.array.Audio445521_track_files
                        );
                // Decides whether onCreateOptionsMenu keeps the refresh item.
                refreshNeeded = playlistExpandable;
            }
            if (Audio445521_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        final WindowManager windowManager =
                (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Theme colors are applied now, and onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to load the saved json, limited by the given age. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent playlistIntent =
                new Intent("com.dalvovik.acc.Audio445521.PlaylistManager.action.LOAD", null,
                        this, Audio445521_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME",
                "Audio445521_playlist.json");
        playlistIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(playlistIntent);
    }

    /**
     * Creates the adapter on first use, with this activity as both click and context-menu
     * listener; later calls only swap its playlist. The saved list position is restored next. Then
     * a pending auto-play runs once the service exists: it plays when the service is stopped, or
     * when it is paused on a different playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio445521);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrackIndex >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the test reads stopped OR (paused AND another
                // playlist). Example: a service paused on this same playlist plays nothing, and
                // the requested index is still discarded.
                if (audioService.isStopped() ||
                        (audioService.isPaused()
                        ) && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startAtFirstTrack) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused()
                        ) && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startAtFirstTrack = false;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.dalvovik.acc.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent("com.dalvovik.acc.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter
                    ("com.dalvovik.acc.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvovik.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvovik.acc.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvovik.acc.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvovik.acc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver,
                    filter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dalvovik.acc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvovik.acc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver,
                    filter);
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dalvovik.acc.Audio445521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvovik.acc.Audio445521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvovik.acc.Audio445521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvovik.acc.Audio445521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvovik.acc.Audio445521.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver,
                    filter);
        }

        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio445521_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes updatePlayerUi and setTitleText find them again after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status =
                    Audio445521_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollContainer != null) {
                trackInfoScrollY = scrollContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
     }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
     }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleTypeItem = shuffleMenu
                        .findItem((getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                        )
                );
                if (shuffleTypeItem != null) {
                    shuffleTypeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode currentRepeat = getRepeatMode();
                MenuItem repeatTypeItem;
                int id;
                switch (currentRepeat) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                repeatTypeItem = repeatMenu.findItem(id);
                if (repeatTypeItem != null) {
                    repeatTypeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Playlist.PlaybackOrder newPlaylistMode;
        Playlist.RepeatMode newRepeatMode;
        int id = item.getItemId();
        Intent intent;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                newPlaylistMode = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaybackOrder(newPlaylistMode, null);
                break;
            case R.id.shuffle_mode_on:
                newPlaylistMode = Playlist.PlaybackOrder.SHUFFLE;
                setPlaybackOrder(newPlaylistMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The position is saved first so refreshPlaylistAdapter can scroll back to it when
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getPlaybackEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the prepared service, with the now-playing text and the
                // URI when the item shares it. Otherwise it comes from the local playlist's
                // current item. Empty text falls back to a listening-to line with the app name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.sharesUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(
                            playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appIconRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
            }
        return true;
    }

    /**
     * Both buttons use one listener, which tells them apart by the button constant. Dismissing
     * with back or outside the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Once the spinner is attached to the refresh item, the flag goes back to false. It stays true
     * only when the menu does not exist yet, so onCreateOptionsMenu can attach the spinner later.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Whether the refresh menu entry is shown. It is saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    private int toolbarTextColorUnused;
    /**
     * The last title text set through setTitleText. It is saved with the instance state and
     * compared with the no_track placeholder.
     */
    private String statusText;

    /**
     * Text shown in the track info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and they survive recreation through the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;
    /**
     * Ids of the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is cleared when the result arrives or the progress
     * dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * volatile so a value written on another thread is seen by the UI thread. A live stream whose
     * URI equals this value skips the network fetch and shows only the basic info.
     */
    volatile String lastFailedUrl;

    /**
     * Clears the fetch state at once. On the UI thread, it then closes the progress dialog, fills
     * the info fields from the item and the fetched source, and shows the info dialog. When no
     * usable source is given, only the title and description are shown.
     */
    void showTrackInfo(final AudioItem requestedItem,
            final AudioSource audioSource) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog
                            (GETTING_TRACK_INFO_DIALOG_ID);
                    if (audioSource != null && audioSource != AudioSource.empty()) {
                        String metadataStatus;
                        String currentListeners;
                        String peakListeners;
                        String maxListeners;
                        String bitrate;
                        String lineFeed =
                                System.getProperty("line.separator");
                        // With a song title, two line breaks separate it from the item title, for
                        // example "Radio" + line separator twice + "Song".
                        if (audioSource.getSongTitle().length() > 0) {
                            trackTitle =
                                    requestedItem
                                            .title + lineFeed + lineFeed + audioSource.getSongTitle();
                        } else {
                            trackTitle = requestedItem.title;
                        }
                        // A non-zero source status selects the online text, and zero selects
                        // offline.
                        int resId = audioSource.status != 0 ?
                                R.string.metadata_status_online
                        : R.string.metadata_status_offline;
                        metadataStatus = getString(resId);
                        currentListeners =
                                getString(
                                        R.string.metadata_current_listeners,
                                        audioSource.currentListeners,
                                audioSource.uniqueListeners
                        );
                        peakListeners =
                                getString(
                                        R.string.metadata_peak_listeners,
                                        audioSource.peakListeners);
                        maxListeners =
                                getString(
                                        R.string.metadata_max_listeners,
                                        audioSource.maxListeners);
                        bitrate = getString(R.string.metadata_bitrate,
                                audioSource.bitrate);
                        // The stream block is five lines: status, current and unique listeners,
                        // peak, max and bitrate.
                        trackShoutcast =
                                metadataStatus + lineFeed + currentListeners +
                                        lineFeed + peakListeners +
                                        lineFeed + maxListeners
                                        + lineFeed + bitrate;
                    } else {
                        trackTitle = requestedItem.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = requestedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * A null URL gives false, so a live stream without a URI also goes the no-fetch path.
     */
    private boolean isNotLastFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog pd =
                        new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // With no task running, a cancel only dismisses the dialog and leaves the
                        // dialog instance cached.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                    return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID && showingTrackInfo && trackInfoView != null) {
            TextView titleTextView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(trackTitle != null && trackTitle.length() > 0 ?
                        trackTitle
                : getString(R.string.track_has_no_title));
            }
            final View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            final View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
            final View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            final View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView =
                    (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                       yearTextView.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastTextView =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollContainer =
                            (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                    if (scrollContainer != null) {
                        // Posted so the scroll happens after the new text is laid out. Scrolling
                        // earlier would be limited by the old content height.
                        scrollContainer.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollContainer
                            .scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // A local copy, so later changes to pendingItem do not affect this setup.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNotLastFailedUrl(audioItem.uri)) {
                        pendingItem = audioItem;
                        final Audio445521Closure16 listener = new Audio445521Closure16(this, audioItem);
                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {audioItem.uri});
                    } else {
                        showTrackInfo
                                (audioItem, AudioSource.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    final Audio445521Closure17 listener = new Audio445521Closure17(this, audioItem);
                    if (audioItem.isLocalAsset()) {
                        final AssetTrackInfoTask assetTask =
                                new AssetTrackInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.assetFolder : null;
                            // A non-empty asset folder is prefixed. For example, folder "music"
                            // and URI "a.mp3" open "music/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                uri = audioFolder + "/" + uri;
                            }
                            final AssetFileDescriptor descriptor =
                                    getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] {descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio445521Closure18(this, audioItem));
                            }
                        }
                    } else {
                        final UrlTrackInfoTask urlTask =
                                new UrlTrackInfoTask(listener);
                        infoTask = urlTask;
                        urlTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio445521Closure19(this));
            }
        }
    }

}
