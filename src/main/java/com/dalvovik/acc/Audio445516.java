/*
 * Runs a screen that lists a playlist of audio tracks and drives playback, shuffle and repeat,
 * sharing, track-info dialogs, cache actions and setting a track as ringtone, notification or
 * alarm sound. The playlist is either built directly from resource arrays or obtained from a
 * playlist-manager service: the activity sends it LOAD, EXPAND or SAVE intents and reads the
 * result back in a local broadcast receiver. onStart binds a playback service and a cache service
 * and registers the receivers; onStop unbinds and unregisters them, so everything service-related
 * happens between those two calls. The playlist, audioService and audioCacheService fields are
 * shared by the UI handlers, the service connections and the receivers. Shuffle and repeat modes
 * are stored in a named preferences file and read back each time through getPlaylistMode and
 * getRepeatMode. Setting a sound goes through a write-settings check, then a storage permission
 * check, and only then starts the ringtone service.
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
 * The activity is its own click listener for the transport buttons and also receives the adapter's
 * row-click and context-menu callbacks, so every interaction with a PlaylistAdapter row comes back
 * here with a row position.
 */
public class Audio445516 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * music controls layout.
     */
    private int toolbarColor;
    private static boolean defaultEnabled = true;
    /**
     * One static checker is shared by every instance and is queried by isParentReachable.
     */
    private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppIconRes, and share fallbacks
     * later pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Holds SET_RINGTONE, SET_NOTIFICATION_SOUND or SET_ALARM_SOUND while a permission dialog, the
     * system settings screen or a runtime permission request is outstanding, and -1 otherwise. It
     * is always set and cleared together with pendingPermissionTrack.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row index that the pending sound request applies to, or -1 when nothing is pending.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Reloaded from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The reconciliation task started when the cache service connects. onStop cancels it and sets
     * this to null so a stale task can't refresh the list after the activity stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Background pass that walks every playlist item and makes the cache service's records agree
     * with the files on disk and with what the player is doing. It returns whether any record
     * changed, so onPostExecute refreshes the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be assigned before execute(); the worker thread reaches every activity field
         * through it.
         */
        Audio445516 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Local copies of the playlist and the player, so one run works on a single consistent
            // pair even if the activity swaps its fields while the loop is running.
            final Playlist list = activity.playlist;
            final AudioService player = activity.audioService;
            boolean changed = false;
            // Without both a playlist and a connected cache service there is nothing to reconcile,
            // and the result stays false.
            if (list != null && activity.audioCacheService != null) {
                // Both policy flags are read once per run and apply to every item in the loop.
                boolean cacheInExternalStorage = CachePolicy.isAvailable();
                boolean autoDownload = CachePolicy.isDownloadAllowed();
                // With a connected player the loop also corrects play states; the else branch
                // further down only checks files on disk.
                if (player != null) {
                    // If the service plays a different playlist, currentItem is the empty item,
                    // and the isCurrentPlaylist checks below stop any row of this list from being
                    // treated as the current track.
                    boolean isCurrentPlaylist = list.isSamePlaylist(player.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked before each item, so the cancel in onStop stops the
                    // pass between two items instead of after the whole list.
                    for (int i = 0, cnt = list.size(); i < cnt && !isCancelled(); ++i) {
                        final AudioItem item = list.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            // Only URIs the cache service already tracks get their records
                            // corrected; other items are left alone by this block.
                            if (activity.audioCacheService.isDownloading(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned record whose file is gone, or whose storage isn't
                                // available, is unpinned and the row counts as changed.
                                if (cacheItem.pinned) {
                                    // The cached copy counts as present only when storage is
                                    // available, the record has a non-empty file name, and a file
                                    // exists at the cache service's path for that name.
                                    boolean cacheExists = cacheInExternalStorage && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!cacheExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = cacheInExternalStorage && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (cacheExists) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state used for the checks below is the one held by the
                                // cacheItem fetched above.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when the policy allows
                                // automatic downloads and the item is downloadable and not a live
                                // stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track takes its status from the live player: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped player
                            // leaves the record as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (player.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri, player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (player.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player connected only the on-disk checks run. Play states are left
                    // untouched because nothing reports what is playing.
                    for (int i = 0, cnt = list.size(); i < cnt && !isCancelled(); ++i) {
                        final AudioItem item = list.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isDownloading(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cacheExists = cacheInExternalStorage && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    // Pinned and the file still exists: the record is already
                                    // right, so continue skips the changed flag.
                                    if (cacheExists) {
                                        continue;
                                    }
                                    // Pinned but the file is missing: it is unpinned, and the code
                                    // falls through to mark the row changed.
                                    activity.audioCacheService.setPinned(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = cacheInExternalStorage && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (cacheExists) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Neither pinned nor downloaded, so nothing was corrected and
                                    // changed stays as it was.
                                    continue;
                                }
                                // Reached only after an unpin, a pin or a reset to NONE above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The task uses the raw AsyncTask type, so the flag is returned boxed and cast back in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Second step of setting a sound, reached once write-settings access is confirmed. It records
     * the request, then checks storage permission. If the permission is missing it shows a
     * rationale dialog or asks for it directly, using the type constant as the request code so
     * onRequestPermissionsResult can tell the three kinds apart. If it is already granted it
     * starts the sound change right away and clears the pending pair.
     */
    private void requestSoundSetting(final int type, final int track) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio445516.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio445516.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog attaches the same listener to OK and Cancel, so the switch on
                // which decides between them. Dismissing the dialog by back or outside touch goes
                // to the cancel listener instead.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionRequest, which still equals
                                // type here; the track index stays stored until the result
                                // callback reads it.
                                ActivityCompat.requestPermissions(Audio445516.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale needed: the system permission prompt is shown directly. The pending
                // pair stays set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(Audio445516.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the menu constant to the RingtoneManager type; for example
            // SET_NOTIFICATION_SOUND (2) becomes TYPE_NOTIFICATION. Any other value starts
            // nothing.
            switch (type) {
                case SET_RINGTONE:
                    startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND:
                    startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the playlist saved under the JSON file name, passing
     * maxAge as the MAX_AGE_MILLISECS extra. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent loadIntent = new Intent("com.dalvovik.acc.Audio445516.PlaylistManager.action.LOAD", null, Audio445516.this, Audio445516_PlaylistManager.class);
        loadIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", "Audio445516_playlist.json");
        loadIntent.putExtra("com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Builds share text from an item. With a title it gives "title (album, artist, year)", leaving
     * out empty parts, and appends the URI when sharesUri() is true. Without a title it uses the
     * URI alone. For example title "Song", artist "Band", year "1999" and no album gives "Song
     * (Band, 1999)". A null item passes an empty string into the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only if at least one of the three fields is non-empty,
                // so a bare title stays without brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is joined with one space; the length check avoids a leading space.
                if (item.sharesUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        String listeningTo = getString(R.string.listening_to, nowPlaying);
        return listeningTo;
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts between onStart and
     * onStop; its handler takes no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A single Toast is reused, so quick mode changes replace the text on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored. The Toast is created lazily on first use and then only
     * gets new text.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) toast = Toast.makeText(Audio445516.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Starting tint until applyToolbarTheme works out the colors from the toolbar theme or from
     * the swatch.
     */
    private int iconColor = -536870913;
    /**
     * Dimmed tint used for the shuffle and repeat indicators when their mode is off.
     */
    private int inactiveColor = -536870913;

    /**
     * show=true means playback is active: play is hidden and pause is shown. The flag is forced to
     * false unless the service plays this activity's playlist, so playback of another list shows
     * the play button. Both button references are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean show) {
        show = show && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null){
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Works out the active icon color and a dimmed inactive color, then tints every control. -1
     * means derive the color from the toolbar_theme attribute; if that attribute is missing,
     * iconColor keeps its previous value. Any other value is used as given.
     */
    private void applyToolbarTheme(int overrideIconColor) {
        if (overrideIconColor == -1) {
            final int iconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (iconTheme != 0) {
                overrideIconColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, iconTheme));
                iconColor = overrideIconColor;
            }
        } else {
            iconColor = overrideIconColor;
        }
        // Inactive starts out equal to the active color and is dimmed only when a toolbar theme
        // resolves.
        inactiveColor = iconColor;
        final int iconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (iconTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, iconTheme), iconColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(iconColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(iconColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Here both indicators get the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator later re-tint them to match the current mode.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(iconColor);
        }
    }

    /**
     * Checks that external storage is mounted, the playlist exists, the index is valid, the item
     * is not a live stream, and (for ringtones) the device has telephony. Only then does it start
     * SetRingtoneService with the item, the asset folder and the type. Each failed check shows a
     * long toast. type must be one of the three RingtoneManager constants, because
     * getSoundTypeName throws for anything else.
     */
    private void startSetRingtone(final int position, final int type) {
        boolean externalStorageAvailable = false;
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio445516.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean deny = false;
                        // Only the ringtone type is refused on devices without telephony;
                        // notification and alarm sounds are still allowed.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) deny = true;
                        if (deny) {
                            Toast.makeText(Audio445516.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(Audio445516.this, SetRingtoneService.class);
                            intent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.dalvovik.acc.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio445516.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio445516.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio445516.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles results from the playlist manager. LOADED adopts the loaded playlist and saves it.
     * NOT_LOADED falls back to expanding from resources. EXPANDED adopts the expanded playlist and
     * stops the refresh spinner. ERROR stops the spinner only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: it is true when the service
                // has no playlist or holds the old one, so the service follows the activity to the
                // new object.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Shuffle and repeat come from preferences and are copied onto the new playlist,
                // so the stored user choice wins over whatever the loaded data carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();
                final Playlist loadedPlaylist = Audio445516_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    // First aligns the service's playlist and current index with the new list,
                    // then rebuilds the adapter and indicators.
                    showPlaylistFromReceiver(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is written back through the manager's SAVE
                    // action.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the current-time view starts
                    // blinking again after the UI rebuild.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }
            } else if ("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is rebuilt from the resource
                // arrays; this also shows the refresh spinner until EXPANDED or ERROR arrives.
                expandPlaylist();
            } else if ("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();
                final Playlist expandedPlaylist = Audio445516_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    showPlaylistFromReceiver(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner is hidden even if the manager had no current playlist to hand over.
                hideRefreshProgress();
            } else if ("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dalvovik.acc.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Turns playback-service broadcasts into UI updates. Everything is ignored unless the service
     * plays this activity's playlist, so playback of another list never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.dalvovik.acc.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dalvovik.acc.extra.STATE");
                // The STATE extra has to be a PlayerState name; Enum.valueOf throws for null or
                // unknown strings.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // A new track is loading: its title is shown, the pause button appears,
                    // blinking stops, and position and time go back to the start.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again because onStop sets the cached reference
                        // to null.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // The no-track text is kept; any other title is cleared when playback
                        // stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    // Playing refreshes the whole panel, which also restarts the once-per-second
                    // progress updater.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the current-time view blinks; startBlinking in the other
                        // states stops that blinking.
                        if (blinkHelper != null) blinkHelper.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so the per-track state icons follow the player. recyclerView is
                // assigned in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dalvovik.acc.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null){
                    // The position uses the same units as getDuration, which sets the seek bar
                    // maximum in updatePlaybackUi.
                    final int seekPosition = intent.getIntExtra("com.dalvovik.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.dalvovik.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.dalvovik.acc.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is replaced by an empty
                // title while the player is stopped and the title isn't already no-track, which
                // keeps the cleared title from the Stopped case.
                if (s != null && s.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        s = "";
                } else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);
            } else if ("com.dalvovik.acc.broadcast.ERROR".equals(action)) {
                // Service error messages replace the track title; a missing message leaves the
                // title as it was.
                String s = intent.getStringExtra("com.dalvovik.acc.extra.ERROR_MESSAGE");
                if (s != null)
                    setTrackTitle(s);
            }
        }
    }

    /**
     * Bound in onStart and in playTrack. On connect it takes the service from the binder,
     * refreshes the UI and aligns playlists. An empty service gets this activity's list. A service
     * holding the same playlist has its object adopted here, so both share one current index and
     * order. Any pending auto-play is then started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            // The service comes through the binder's reference and may be null; every use below
            // checks audioService first.
            audioService = (AudioService)sb.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                if (blinkHelper != null) blinkHelper.start();
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // For example a freshly started service reports size 0, so it takes this
                // activity's playlist with the error count reset.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setShuffleOnPlay(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // The service's instance replaces ours and is pushed into the adapter, so row
                    // highlights follow the service's current index.
                    playlist = audioServicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setShuffleOnPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                }
                // The AutoPlayTrack extra takes priority over autoPlayFirst. Both are cleared
                // after one use, so a rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // The indicators are refreshed whether or not a playlist existed, using the stored
            // modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set when the cache connection is established. Menu actions fall back to sending intents to
     * the cache service while it is null.
     */
    private AudioCacheService audioCacheService = null;
    /**
     * Set from bindService's return value in onStart, before the connection arrives, so onStop
     * unbinds even when the service never connected.
     */
    private boolean cacheBound = false;
    /**
     * On connect it selects the cache file, loads this activity's cache records, and only then
     * starts CacheSyncTask, so the pass works on the loaded records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Audio445516_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio445516.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache callbacks helper is dropped along with the connection.
            playbackHelper = null;
        }
    };

    /**
     * Applies the order to the activity's playlist and to the service's playlist, saves it to
     * preferences and shows the optional toast. When shuffling, the service's list is reshuffled
     * only if it doesn't already share order with ours, so one toggle doesn't shuffle twice; with
     * no local playlist it is always shuffled.
     */
    private void setShuffleMode(final Playlist.PlaybackOrder mode, String toast) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                // After the adoption in playerConnection both fields can point to the same object,
                // which was already shuffled above.
                boolean reshuffle = playlist != null ? !audioServicePlaylist.sharesOrderWith(playlist) : true;
                if (reshuffle)
                    audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this returns
                // the new value.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE tints the button with the active color. SEQUENTIAL and any other value restore the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playlistMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain repeat drawable,
     * both with the active tint. OFF and any other value use the plain drawable with the inactive
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service (when bound) and the playlist, updates the indicator, stores
     * it under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Visibility the next blink tick will apply; it flips on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick toggles the current-time view between visible and invisible. INVISIBLE keeps its
     * layout space, so the controls don't shift while it blinks.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blink controller and leaves the time view visible, so it doesn't stay hidden on an
     * off tick. It does nothing until the time view has been found.
     */
    private void startBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * serviceBound is true while connected. serviceBinding is set before bindService, so onStart
     * and playTrack don't bind twice while a connection is pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * OK and Cancel share one click listener that tells them apart by the which argument; back or
     * an outside tap goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYesConfirm, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(Audio445516.this).setMessage(message).setPositiveButton(android.R.string.ok, onYesConfirm).setNegativeButton(android.R.string.cancel, onYesConfirm).setOnCancelListener(onCancel).create().show();
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * Dialog state for the track-info popup. onSaveInstanceState stores it and onCreate restores
     * it, so the dialog can be rebuilt with the same content and scroll after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is showing; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Non-null while a lookup for this item is running; onPrepareDialog of the progress dialog
     * reads it to start the lookup.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task, cancelled by the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URI compared in isDifferentFromLastHtml: a stream whose URI equals it skips the
     * remote lookup. It is volatile because it can be read from different threads, and it is saved
     * and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Builds "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445516_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * These constants are both context-menu group ids and permission request codes, and 1 to 3 are
     * also the values stored in pendingPermissionRequest. They must stay distinct from each other
     * and from the request code 50 used for the write-settings screen.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int SHOW_TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int QUEUE_FOR_CACHE = 12;
    private static final int CANCEL_CACHE_QUEUE = 13;
    private static final int PLAY_TRACK = 14;
    private static final int PLAY_CACHED = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int RESET_TRACK = 18;
    private static final int DELETE_CACHE = 19;

    /**
     * Managed dialog ids handled in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Called when a lookup finishes. It clears the task state and posts the rest to the
     * main-thread handler, which removes the progress dialog, fills the fields and shows the info
     * dialog. A non-empty stream source adds its song title under the item title and a block with
     * online status, listener counts and bitrate; artist, album and year are cleared so those
     * sections hide.
     */
    void showTrackInfo(final AudioItem item, final AudioSource source) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio445516.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = item.title;
                    String infoText = "";
                    // The empty source means no stream data, so infoText stays empty and
                    // onPrepareDialog hides that section.
                    if (source != null && source != AudioSource.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (source.getSongTitle().length() > 0)
                            trackInfoTitle += lineSep + lineSep + source.getSongTitle();
                        // A non-zero status picks the online string and zero picks offline.
                        infoText += getString(source.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, source.currentListeners, source.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, source.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, source.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, source.bitrate);
                    }
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Registers a fresh playlist built from the builder as the manager's current playlist, then
     * starts EXPAND with the resource array ids; the expanded result is saved because
     * SAVE_AFTER_EXPANDING is true. The receiver picks it up from
     * Audio445516_PlaylistManager.getCurrentPlaylist when EXPANDED arrives, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalvovik.acc.Audio445516.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445516_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileKey = "Audio445516/playlist_870229_739462_445516";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio445516_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445516_track_files);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445516_track_titles);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445516_track_descriptions);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445516_track_types);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", "Audio445516_playlist.json");
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Switches for the context-menu entries and the share action; each is checked both when the
     * menu is built and when an entry is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Looks up the view lazily and caches it; a missing view is skipped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null){
            totalTimeView.setText(text);
        }
    }

    /**
     * Last text put in the title view. Other handlers compare it with the no_track string to
     * decide whether to overwrite it, and it is saved across restarts.
     */
    private String statusText;
    /**
     * Records the text even when the view can't be found, so the saved state still has it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null){
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null){
            currentTimeView.setText(text);
        }
    }

    /**
     * If the options menu isn't built yet, the spinner request is remembered in progressWhenReady
     * and applied in onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * Puts a ProgressBar in place of the refresh action. Without a menu item it only sets
     * progressWhenReady.
     */
    private void showRefreshProgress() {
        boolean startProgressOnReady = false;
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        else
            startProgressOnReady = true;
        progressWhenReady = startProgressOnReady;
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressWhenReady = false;
    }

    /**
     * True only for expandable playlists; it decides whether the refresh menu item is kept.
     */
    private boolean needRefreshAction;

    /**
     * Turns a RingtoneManager type into a display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(final int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's player
     * state and its current index in the activity-private preferences. setupRecyclerAdapter reads
     * listIndex back to restore the scroll. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePos == RecyclerView.NO_POSITION) visiblePos = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Row to start playing once service and playlist are both ready; -1 means none. It comes from
     * the launching intent's AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * True only with a bound service whose playlist is the same playlist as this activity's; the
     * transport and receiver code use it to decide whether to talk to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Brings the service's playlist in line with a freshly loaded one and hands it to the service.
    private void showPlaylistFromReceiver(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. A service with no playlist just
        // gets the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service holds a playlist that isn't the activity's current object and is
                // also a different playlist, the method returns and leaves the service alone.
                if (!servicePlaylist.matchesObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the item is searched in the new list by identity,
                    // then by URI. For example if index 3 no longer matches and the item now sits
                    // at 5, indexOf gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An unresolved index (-1) leaves the new playlist's own current index as it
                    // is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player state, so rows and saved state show the same
                // state as the service.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Play gives the activity's playlist to the service and starts it at the current index, or 0
     * without a playlist. Pause and stop go straight to the service. Prev and next go to the
     * service only when it plays this playlist; otherwise they just move the local selection and
     * redraw the rows.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    Intent serviceIntent;
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between two modes; any value other than SEQUENTIAL
                // switches back to SEQUENTIAL.
                Playlist.PlaybackOrder toMode = getPlaylistMode();
                String toast = null;
                if (toMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    toMode = Playlist.PlaybackOrder.SHUFFLE;
                    toast = getString(R.string.audio_shuffle_is_on);
                } else {
                    toMode = Playlist.PlaybackOrder.SEQUENTIAL;
                    toast = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(toMode, toast);
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF. An unknown value
                // leaves the toast null, so nothing changes.
                String toast = null;
                Playlist.RepeatMode toMode = getRepeatMode();
                switch (toMode) {
                    case OFF:
                        toMode = Playlist.RepeatMode.ONE_TRACK;
                        toast = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        toMode = Playlist.RepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        toMode = Playlist.RepeatMode.OFF;
                        toast = getString(R.string.repeat_is_off);
                        break;
                }
                if (toast != null)
                    setRepeatMode(toMode, toast);
            }
        }
    }

    /**
     * Every entry's group id is the action constant and its item id is the row position, which is
     * how onContextItemSelected knows what was picked and for which row. An invalid position adds
     * nothing. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasTelephony())
                    menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
                menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. A -1 id and unknown groups
     * go to the superclass. Every handled group returns true, even when a check stopped it from
     * doing anything.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        Intent shareIntent = null;
        switch (groupId) {
            case SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs write-settings access first (API 23+). With it,
                    // requestSoundSetting goes on to the storage permission. Without it,
                    // requestWriteSettings opens the system screen and onActivityResult continues
                    // the same request.
                    if (canWriteSettings()) {
                        requestSoundSetting(SET_RINGTONE, index);
                    } else
                        requestWriteSettings(SET_RINGTONE, index);
                    return true;
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(SET_NOTIFICATION_SOUND, index);
                    } else
                        requestWriteSettings(SET_NOTIFICATION_SOUND, index);
                    return true;
                }
                break;
            case SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(SET_ALARM_SOUND, index);
                    } else
                        requestWriteSettings(SET_ALARM_SOUND, index);
                    return true;
                }
                break;
            case SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Showing the progress dialog is what starts the lookup: onPrepareDialog
                        // reads gettingTrackInfoItem and starts a task.
                        gettingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String s = buildNowPlayingText(selectedItem);
                            // Falls back to a listening-to text with the app name.
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, AppInfo.getAppName(Audio445516.this, accentColor));
                            }
                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                            shareIntent = intent;
                        } else {
                            Toast.makeText(Audio445516.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio445516.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Builds a play intent for this track and playlist, wraps it in a PendingIntent, and
            // asks the cache service to download the file and then fire it. Each PendingIntent
            // gets a new request code from IdGenerator, so it isn't merged with another pending
            // intent for the same component. A pending load intent is included too, so the service
            // can reload the saved playlist itself.
            case DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        final int newRequestCode = IdGenerator.next();
                        final Playlist intentPlaylist = playlist;
                        final String defaultTitle = selectedItem.title;
                        final Intent serviceIntent = new Intent("com.dalvovik.acc.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
                        if (intentPlaylist != null) serviceIntent.putExtra("com.dalvovik.acc.extra.PLAYLIST_ID", intentPlaylist.playlistId);
                        serviceIntent.putExtra("com.dalvovik.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio445516_PlaylistManager.getActionPrefix());
                        if (defaultTitle != null && !defaultTitle.isEmpty()) serviceIntent.putExtra("com.dalvovik.acc.extra.TITLE", defaultTitle);
                        Intent loadIntent = Audio445516_PlaylistManager.createLoadIntent(Audio445516.this, "Audio445516_playlist.json");
                        serviceIntent.putExtra("com.dalvovik.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio445516.this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(Audio445516.this, newRequestCode, serviceIntent, 0);
                        if (playIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the URI, the autoplay flag and
                            // the pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, playIntent);
                            } else {
                                final String uri = selectedItem.uri;
                                final Intent intent = new Intent("com.dalvovik.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvovik.acc.extra.FROM_URI", uri);
                                intent.putExtra("com.dalvovik.acc.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvovik.acc.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio445516.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, only for downloadable items that are not live
            // streams, through the bound service or a DOWNLOAD intent.
            case QUEUE_FOR_CACHE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            final Intent intent = new Intent("com.dalvovik.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvovik.acc.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.dalvovik.acc.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CANCEL_CACHE_QUEUE:
                // Cancelling a queued download needs the bound cache service; there is no intent
                // fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case PLAY_TRACK:
            case PLAY_CACHED:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the service's current track of this same
                    // playlist; other rows are ignored.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setShuffleOnPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case STOP_TRACK:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setShuffleOnPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // On the current track of this playlist it seeks the player to 0 and clears the stored
            // progress. On any other row it only clears stored progress, which needs the bound
            // cache service. The rows are redrawn only if something changed.
            case RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setShuffleOnPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemPath(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemPath(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy through the bound service or, when not bound, through a
            // DELETE intent.
            case DELETE_CACHE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            final Intent intent = new Intent("com.dalvovik.acc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvovik.acc.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Progress dialog shown while a lookup runs. Cancelling it cancels the task, clears the lookup
     * state and removes the dialog so it is built fresh next time; if no task is running, the
     * cancel does nothing more.
     */
    private ProgressDialog getTrackInfoDialog() {
        final ProgressDialog dialog = new ProgressDialog(Audio445516.this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface d) {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    gettingTrackInfoItem = null;
                    Audio445516.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        });
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Hands the playlist over through the manager's static current-playlist slot, then sends SAVE
     * with the same JSON file name that LOAD reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dalvovik.acc.Audio445516.PlaylistManager.action.SAVE", null, this, Audio445516_PlaylistManager.class);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", "Audio445516_playlist.json");
        Audio445516_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Whether the playlist comes from the manager (load or expand) instead of being built directly
     * from resources. It is saved across restarts and controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Inflates the controls, wires the buttons and RecyclerView, and restores dialog and menu
     * state. It then gets a playlist: expandable playlists are requested from the manager, and
     * others are built from the resource arrays and shown at once. If the manager is already
     * loading or expanding, no new request is sent and the receiver delivers the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445516_activity_title);
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID as inflated id keeps the inflated layout's own ids, so findViewById for the
            // buttons works below.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppIconRes(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished lookup also counts as pending track info, which affects the max age
            // chosen below.
            if (gettingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;
        if (!Audio445516_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist counts as expandable when Playlist.isExpandable says so for the track
            // types and files arrays; only then are the manager and the refresh action used.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445516_track_types, R.array.Audio445516_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example a fresh start passes one day as the max age, while a restart with
                // track info showing or pending passes 0.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.fileKey = "Audio445516/playlist_870229_739462_445516";
                builder = builder.fromResources(this, R.array.Audio445516_track_files, R.array.Audio445516_track_titles, R.array.Audio445516_track_descriptions, R.array.Audio445516_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupRecyclerAdapter();
            }
        } else {
            // On a restart the restored flags are kept; otherwise they are worked out again from
            // the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio445516_track_types, R.array.Audio445516_track_files);
            }
            // An expansion already running keeps the spinner visible on the new instance.
            if (Audio445516_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the current display rotation in displayRotation.
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes the theme decide the icon color until onToolbarSwatchReady provides one.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the row saved by
     * savePlaybackState. If the service is bound and a pending auto-play exists, it plays only
     * when the service is stopped, or paused on a different playlist. Either way the request is
     * then cleared.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445516));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int visiblePos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(visiblePos);
            }
            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean playingThisService = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For example if the service is already playing another playlist, nothing
                        // starts, but autoPlayTrack is still reset so it doesn't fire later.
                        if (audioService.isStopped() || (audioService.isPaused() && !playingThisService))
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        boolean playingThisService = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playingThisService))
                            playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        // -1 means no swatch color, so the controls keep their background; the icon color is
        // passed on either way, and -1 there falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(iconColor);
    }

    /**
     * Selects the row, gives the playlist to the service and sends it a play intent for that
     * index. It binds with the same intent if not connected yet, otherwise refreshes the UI right
     * away. Nothing happens without a bound service or when the adapter has no item at that
     * position.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        // recyclerView must already exist; onCreate assigns it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setShuffleOnPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi's title check pass, so the new
            // track's now-playing text replaces the old title.
            trackTitleView = null;
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Re-finds the seek bar and syncs all controls with the service. When the service plays this
     * playlist and is prepared, it sets the seek range to the duration, shows the position and
     * total time, and starts the once-per-second updater if playing. Otherwise it disables the
     * seek bar and resets everything to no-track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    final String noTrack = getString(R.string.no_track);
                    // The title is replaced only if the view isn't cached, no text was recorded,
                    // or the text is no_track, so an error or blank title set by the receiver
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(noTrack))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentTime = audioService.getCurrentPosition();
                    String currentTimeText;
                    // -1 from the service means the position is unknown, shown as 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormat.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int totalTime = audioService.getDuration();
                    String totalTimeText;
                    if (totalTime != -1) {
                        totalTimeText = TimeFormat.format(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater loop, which reposts itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each refresh; it reads audioService when it
                // fires, not when it was attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player; programmatic setProgress calls from the
                        // updater and receivers don't loop back into a seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioService audioService = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Once-per-second tick that moves the seek bar and time text while playing. It stops
     * rescheduling itself once the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        // A -1 position is passed on; ProgressBar clamps values below its minimum.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheCallbacks playbackHelper;
    /**
     * Set from the display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * A named preferences file, separate from the activity-private file used for the list position
     * and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvovik.acc.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws for an unknown stored name
     * and never returns null, so the playlist and service fallbacks run only if prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the stored playback order, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder playlistMode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            playlistMode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) playlistMode = playlist.playbackOrder;
            else if (audioService != null) playlistMode = audioService.getPlaybackOrder();
            else playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Before API 23 write-settings access needs no runtime grant, so it counts as available.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Records the pending sound request and asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50; Cancel or dismissing clears the
     * pending pair. onActivityResult picks the request up again.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface d, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvovik.acc"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface d) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Null counts as not different, so a null URI never starts a stream lookup.
     */
    private boolean isDifferentFromLastHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onActivityResult(int req, int result, final Intent data) {
        switch (req) {
            case 50:
                // Back from the settings screen: if access is now granted and a request is still
                // pending, it continues with the storage step; otherwise the request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                        requestSoundSetting(pendingPermissionRequest, pendingPermissionTrack);
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(req, result, data);
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative positions from the adapter are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Only for manager-backed playlists: an EXPANDED status expands again, and a SAVED status
     * reloads the saved file if it is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Audio445516_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Checked through the shared static checker with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Pins the share action when enabled. The refresh item is kept and stored only for expandable
     * playlists, and a spinner deferred before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the shuffle sub-item that matches the stored order; any non-SEQUENTIAL order
        // checks the on item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeSubMenu = item.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeSubMenu = item.getSubMenu();
            if (repeatModeSubMenu != null) {
                // Checks the repeat sub-item that matches the stored mode; OFF and unknown values
                // keep the off item.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(menuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // Saves the scroll position before expanding, since the adapter is rebuilt when
            // EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // The shuffle items break instead of returning, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent;
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            case R.id.share: {
                String s = "";
                // Prefers the service's now-playing text while it is prepared, adds the current
                // item's URI when sharesUri() is true, and otherwise describes the playlist's
                // current item. The app-name text is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.sharesUri()) {
                        if (s.length() > 0) s += " ";
                        s += info.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    s = buildNowPlayingText(currentItem);
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppInfo.getAppName(Audio445516.this, accentColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                return true;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (descTextView != null) {
                                descTextView.setText(trackInfoDescription);
                                descTextView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; applied right away it would hit a view that isn't
                                    // measured yet.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (descTextView != null) {
                                descTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem selectedItem = gettingTrackInfoItem;
                if (selectedItem != null) {
                    // Live streams use the stream-info task unless the URI equals lastBadHtml, in
                    // which case the dialog opens at once with no stream data.
                    if (selectedItem.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(selectedItem.uri)) {
                            gettingTrackInfoItem = selectedItem;
                            Audio445516Closure16 callback = new Audio445516Closure16(this, selectedItem);
                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(callback);
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[] {selectedItem.uri});
                        } else {
                            showTrackInfo(selectedItem, AudioSource.empty());
                        }
                    } else {
                        gettingTrackInfoItem = selectedItem;
                        Audio445516Closure17 callback = new Audio445516Closure17(this, selectedItem);
                        // Local assets are read through a file descriptor from the app's assets;
                        // everything else is fetched by URI.
                        if (selectedItem.isLocalAsset()) {
                            AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                final String file = selectedItem.uri;
                                final String folder = playlist != null ? playlist.assetFolder : null;
                                // For example folder "audio" and file "a.mp3" give "audio/a.mp3";
                                // a null or empty folder uses the file name alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) handler.post(new Audio445516Closure18(this, selectedItem));
                            }
                        } else {
                            UrlTrackInfoTask urlInfoTask = new UrlTrackInfoTask(callback);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[] {selectedItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, a callback built only from the activity is posted.
                    if (handler != null) handler.post(new Audio445516Closure19(this));
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved every time the activity leaves the
        // foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the playback service (only if not bound or binding) and the cache service, registers
     * the three local receivers once each, then syncs the UI. The receivers use
     * LocalBroadcastManager, so only broadcasts sent inside this app's process reach them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio445516.this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvovik.acc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result right away, before the connection arrives.
            cacheBound = bindService(new Intent("com.dalvovik.acc.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvovik.acc.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvovik.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvovik.acc.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvovik.acc.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvovik.acc.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvovik.acc.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvovik.acc.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvovik.acc.Audio445516.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        updatePlaybackUi();
    }

    /**
     * Saves a manager-backed playlist unless the manager is busy, cancels the cache task, unbinds
     * both services, unregisters the receivers and clears cached view references, which are looked
     * up again lazily. After this no broadcasts or connections reach the activity until the next
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio445516_PlaylistManager.isSavingOrExpanding(this))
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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled and the service reference dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the same keys that onCreate reads. The dialog's scroll position is read from the live
     * view while the dialog is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog. OK and cancel
                // both clear showingTrackInfo so the dialog isn't restored after a restart.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                return getTrackInfoDialog();
            default:
                return super.onCreateDialog(id);
        }
    }
}
