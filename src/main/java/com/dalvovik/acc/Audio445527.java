/*
 * Shows one playlist of audio tracks and plays them through a bound AudioService, keeping the seek
 * bar, time labels, play/pause buttons and the shuffle and repeat indicators in step with the
 * service's local broadcasts. The playlist is built straight from resource arrays. When
 * Playlist.isExpandable reports it can be expanded, it comes instead from the
 * Audio445527_PlaylistManager service, which loads, expands and saves it and answers through
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers the
 * receivers, and onStop undoes each of these steps in turn. Track context menus chain
 * write-settings and storage permission requests before SetRingtoneService runs, start track-info
 * fetches behind a progress dialog, and drive downloads in AudioCacheService. Shuffle and repeat
 * modes live in a shared-preferences file and are pushed to both the local playlist and the
 * service's playlist.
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
 * The activity is its own click listener for the control buttons and is also both listener roles
 * of PlaylistAdapter. refreshTrackList passes this same instance three times when it builds the
 * adapter, so row taps arrive at onTrackClick and row long-presses at onCreateTrackContextMenu.
 */
public class Audio445527 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean enabled = true;  // unused

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about this activity with the "material" argument.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Builds the text used for sharing a track. A non-empty title gets a bracketed suffix made of
     * whichever of artist, album and year are non-empty, joined by ", " in that order. For
     * example, title "Song", artist "Ann", no album and year "1999" gives "Song (Ann, 1999)". With
     * only album "Blue" and year "2001" it gives "Song (Blue, 2001)". The final label becomes the
     * argument of the listening_to string resource.
     */
    private String buildTrackLabel(AudioItem track) {
        String trackLabel = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one extra field exists, so a title
                // with no artist, album or year stays bare, e.g. "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Tracks whose uri may be shared get it appended after one space. For example,
                // "Song (Ann)" with uri "u" becomes "Song (Ann) u".
                if (track.sharesUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                trackLabel = title;
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    trackLabel = track.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, trackLabel);
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from codes 1 to 3, which the storage permission request reuses as the set-as type.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The two pending fields hold one "set as" request while dialogs, permission prompts or the
     * settings screen are open, and -1 in either means none. The type is 1 for ringtone, 2 for
     * notification and 3 for alarm, matching the context-menu group ids. The item id is the
     * playlist index. Every path that ends the request resets both fields to -1.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;

    /**
     * Second step of the set-as chain, reached once system settings may be written. It records the
     * request, then either asks for WRITE_EXTERNAL_STORAGE or, if that is already granted, calls
     * setItemAs right away. The permission request uses the type itself as its request code, so
     * onRequestPermissionsResult can map the code 1, 2 or 3 back to a RingtoneManager type.
     */
    private void setAsWithStoragePermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission not granted yet
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The one listener serves both dialog buttons. Only the positive button
                        // goes on to the system permission prompt. Every other button value drops
                        // the pending request, so a later permission result cannot act on a stale
                        // item.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                ActivityCompat.requestPermissions(Audio445527.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                                pendingType = -1;
                                pendingItemId = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                // Dismissing the rationale dialog with back or an outside touch also clears the
                // request, just as the negative button does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                };

                showPermissionDialog(this
                        .getString(R.string.file_save_permission_request), dialogClickListener,
                        cancelListener );
            } else {

                // No rationale is needed here, so the system prompt is shown directly. Its answer
                // arrives in onRequestPermissionsResult under request code type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type)
            {
                // Types outside 1 to 3 match no case, so nothing is set, but the pending fields
                // below are still cleared.
                case 1:
                    setItemAs(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAs(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAs(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file named PLAYLIST_FILENAME,
     * passing maxAge in milliseconds as an extra. onCreate passes one day on a fresh start and 0
     * when restoring state, and onRestart passes one day. The outcome returns as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.dalvovik.acc.Audio445527.PlaylistManager.action.LOAD", null, this, Audio445527_PlaylistManager.class);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of a track-info fetch. It clears the task fields at once, then posts the dialog
     * work to handler, which was created on the thread that built the activity, so callers on any
     * thread still touch views on that thread. It removes the progress dialog, fills the trackInfo
     * fields and shows DIALOG_TRACK_INFO, whose onPrepareDialog case reads those fields.
     */
    void showTrackInfo(final AudioItem item, final AudioSource source) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // A real source adds its song title under the item title, separated by two
                    // line separators: item "Radio" with song "Tune" shows "Radio", a blank line,
                    // then "Tune". The status block lists online or offline state, current and
                    // unique listeners, peak, maximum and bitrate on separate lines. A null or
                    // empty source shows only the item title, and the status section is hidden.
                    if (source != null && source != AudioSource.empty()) {
                        String br = System.getProperty("line.separator");
                        trackInfoTitle = source.getSongTitle().length() > 0 ? item.title + br + br + source.getSongTitle() : item.title;
                        String status = getString(source.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + br + getString(R.string.metadata_current_listeners, source.currentListeners, source.uniqueListeners)
                                + br + getString(R.string.metadata_peak_listeners, source.peakListeners)
                                + br + getString(R.string.metadata_max_listeners, source.maxListeners)
                                + br + getString(R.string.metadata_bitrate, source.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so that onPrepareDialog hides their
                    // heading, rule and text rows for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Picks icon and tint by repeat mode. OFF uses the plain repeat icon in inactiveColor,
     * ONE_TRACK uses the repeat-one icon in activeColor, and ALL_TRACKS uses the plain icon in
     * activeColor. The three named cases all reach the shared setColorFilter at the end. The
     * default branch returns early after tinting with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int activeColor;
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter( ThemeUtils.resolveColor(this, R.attr.colorPrimary) );
                    activeColor = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode everywhere it is read. It sets the mode on the service, then on the
     * local playlist, then updates the indicator, then commits the mode's enum name under
     * PREF_KEY_REPEAT_MODE. getRepeatMode reads that preference first, so the saved value decides
     * what later menus and indicators show. The toast appears only for a non-empty message, so
     * menu selections passing null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast( toast );
        }
    }

    /**
     * SHUFFLE only retints the current drawable. The other orders also reset the shuffle icon
     * before tinting it inactive.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (order) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a playback order to the local playlist and to the service's playlist, then updates
     * the indicator and commits the order name under PREF_KEY_PLAYLIST_MODE. Choosing SHUFFLE
     * reshuffles the local list. The service list is reshuffled separately only when
     * sharesOrderWith says it does not share order with the local list, so a shared order is not
     * shuffled twice.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String toast) {
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE && (playlist == null || !serviceList.sharesOrderWith(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(order);
        // Save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast( toast );
        }
    }

    /**
     * Return from the write-settings screen opened by requestWriteSettingsThenSetAs. If writing is
     * now allowed and a request is still pending, the chain goes on to the storage permission
     * step. Otherwise the request is dropped. Results with any other request code only reach the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemId != -1) {
                    setAsWithStoragePermission(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the set-as chain, used when canWriteSettings is false. It records the request
     * and asks the user whether to open the system screen that grants this app permission to
     * modify system settings. The answer comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsThenSetAs(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" data uri limits the system screen to this application's
                        // own entry instead of the full app list.
                        intent.setData(Uri.parse("package:com.dalvovik.acc"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        pendingType = -1;
                        pendingItemId = -1;
                        break;

                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemId = -1;
            }
        };

        showPermissionDialog(this
                .getString(R.string.write_settings_permission_request), dialogClickListener,
                cancelListener );
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument. The cancel
     * listener covers dismissal without a button press.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton( android.R.string.ok, clickListener )
                .setNegativeButton( android.R.string.cancel, clickListener )
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast instance, created on first use with empty text. Quick repeated mode changes
     * therefore replace the visible message instead of queueing one toast each.
     */
    private void showToast(String toast) {
        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * trackInfoView is inflated in onCreateDialog, filled in onPrepareDialog and read in
     * onSaveInstanceState for its scroll offset. The trackInfo strings are the values the dialog
     * shows. They are saved to and restored from instance state, so the dialog can be rebuilt
     * after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingInfoItem is the track whose info is being fetched. It is set before
     * showDialog(DIALOG_PROGRESS) and read by onPrepareDialog, which starts the matching task
     * stored in infoTask. Both are cleared when the result arrives, on cancel and on destroy.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;

    /**
     * Declared volatile so that a write from another thread is seen by the UI thread when
     * hasNewHtml runs. The value is kept across recreation through instance state.
     */
    volatile String lastBadHtml;

    // True unless this URL was the last one that failed
    private boolean hasNewHtml(final String pageUrl) {
        return pageUrl != null && !pageUrl.equals(lastBadHtml);
    }

    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * True while the track-info dialog is open. The dialog's OK button and cancel clear it.
     * onPrepareDialog fills the view only while it is set, and onCreate treats a saved true value
     * as a restore.
     */
    boolean showingTrackInfo;

    /**
     * Dialogs managed through showDialog are built once per id and reused until removeDialog is
     * called, so per-show work belongs in onPrepareDialog. The info dialog clears showingTrackInfo
     * however it closes. The indeterminate progress dialog cancels the running fetch when the user
     * backs out of it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_PROGRESS:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a fetch is running. removeDialog discards the progress
                        // dialog, so the next showDialog builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Runs on every showDialog call, so each display of the progress dialog starts its own fetch
     * for pendingInfoItem. There are three routes: live streams use ShoutcastInfoTask on the uri,
     * bundled assets use AssetTrackInfoTask on an asset file descriptor, and everything else uses
     * UrlTrackInfoTask on the uri. The results come back through the Audio445527Closure16 and
     * Audio445527Closure17 objects, which are given this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PROGRESS:
            {
                AudioItem item = pendingInfoItem;
                if (item != null) {
                    // A live-stream url that matches the last failed page is not fetched again.
                    // The dialog goes straight to showTrackInfo with an empty source, which shows
                    // only the title and description.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            Audio445527Closure16 callback = new Audio445527Closure16(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, AudioSource.empty());
                        }
                    }
                    else {
                        pendingInfoItem = item;
                        Audio445527Closure17 callback = new Audio445527Closure17(this, item);
                        // Asset paths are prefixed with the playlist's asset folder when one is
                        // set. For example, folder "audio" and uri "a.mp3" open "audio/a.mp3",
                        // while a null or empty folder opens "a.mp3" as is.
                        if (item.isLocalAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            infoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.assetFolder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio445527Closure18(this, item));
                                }
                            }
                        }
                        else {
                            UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example a dialog re-shown after its item was
                    // cleared, no task starts and Audio445527Closure19 is posted instead.
                    if (handler != null) {
                        handler.post(new Audio445527Closure19(this));
                    }
                }
                break;
            }
            // Fills the dialog only while showingTrackInfo is true. Each optional section (artist,
            // album, year, status, description) has a heading, a rule line and a text view, and
            // the three are shown or hidden together. An empty field therefore leaves no blank
            // heading behind.
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        // An empty or missing title shows the track_has_no_title text, so the
                        // title row is never blank.
                        trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackArtist != null) {
                            trackArtist.setText(trackInfoArtist);
                            trackArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (trackArtist != null) {
                            trackArtist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setText(trackInfoAlbum);
                            trackAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackYear != null) {
                            trackYear.setText(trackInfoYear);
                            trackYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (trackYear != null) {
                            trackYear.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackShoutcast != null) {
                            trackShoutcast.setText(trackInfoShoutcast);
                            trackShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackShoutcast != null) {
                            trackShoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackDescription != null) {
                            trackDescription.setText(trackInfoDescription);
                            trackDescription.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the text just set has
                            // been laid out. It restores the offset saved by onSaveInstanceState,
                            // or 0 after showTrackInfo resets it for a newly opened dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (trackDescription != null) {
                            trackDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio445527_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * File name the playlist manager uses for load, save and expand requests, and the one given to
     * createLoadIntent for the download autoplay intent.
     */
    public static final String PLAYLIST_FILENAME = "Audio445527_playlist.json";

    /**
     * The activity's own playlist object. onServiceConnected replaces it with the service's equal
     * playlist, and the loaded and expanded broadcasts replace it with the manager's shared
     * playlist, so code must not hold an older reference across these events.
     */
    protected Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    /**
     * progressPending marks a refresh spinner that was requested before the options menu existed.
     * refreshPending decides whether the refresh menu item is kept at all. playlistExpandable
     * records whether the playlist comes through the manager. All three are saved in instance
     * state.
     */
    private boolean progressPending;
    private boolean refreshPending;
    private boolean playlistExpandable;

    /**
     * Holds the result of bindService, so onStop unbinds only when binding actually succeeded. The
     * disconnect callback clears it as well.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private CacheCallbacks cacheCallbacks;

    /**
     * Returns false while the cache service is unbound or the name is empty. Otherwise it checks
     * for the file at the path the service gives for that name.
     */
    private boolean isCachedFilePresent(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachedPath(filename)).exists();
    }

    /**
     * Background pass that reconciles the cache service's records with the cache policy and the
     * player's current state, one row at a time. It returns true when any record changed, and
     * onPostExecute then redraws the list. The owner field must be set before execute; the cache
     * connection sets it when it starts the task. The loop checks isCancelled, so cancelling from
     * onStop stops it between rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio445527 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] param) {
            Playlist list = owner.playlist;
            AudioService player = owner.audioService;
            boolean needTrackListRefresh = false;
            // Does nothing and reports no change unless both the playlist and the cache service
            // are present.
            if (list != null && owner.cacheService != null) {
                boolean keepCached = CachePolicy.isAvailable();
                boolean autoQueue = CachePolicy.isDownloadAllowed();
                if (player != null) {
                    // isPlaying means the service is on this playlist. compareItem is the
                    // service's current track in that case and AudioItem.empty() otherwise, so
                    // sameTrack below compares each row with what the service is actually playing.
                    final boolean isPlaying = list.isSamePlaylist(player.getPlaylist());
                    final AudioItem compareItem = isPlaying ? player.getCurrentItem() : AudioItem.empty();
                    final int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = list.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameTrack = item.isSameTrack(compareItem);
                            // Only urls the cache service has a record for are reconciled here. A
                            // pinned entry is unpinned once caching is unavailable or its file is
                            // gone. An unpinned DOWNLOADED entry is pinned when caching is
                            // available and the file exists, and is reset to NONE otherwise.
                            if (owner.cacheService.isDownloading(url)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(keepCached && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.cacheService.setPinned(url, false);
                                        needTrackListRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setPinned(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needTrackListRefresh = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading only when the policy allows
                                // downloads and the track is downloadable and not a live stream.
                                // Entries still marked PLAYING or STREAMING are set to STOPPED
                                // when they are not the service's current track on this playlist.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !sameTrack)) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needTrackListRefresh = true;
                                }
                            }

                            // Turn our state into cache state
                            if (isPlaying && sameTrack) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                needTrackListRefresh = true;
                            }
                        }
                    }

                } else {
                    // Audio service not yet bound
                    final int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = list.getItem(i);
                        if (item != null) {
                            final String url = item.uri;

                            if (owner.cacheService.isDownloading(url)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (keepCached && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setPinned(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needTrackListRefresh = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(needTrackListRefresh);
        }

        // Refresh the track list if any cache state changed
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Kept so onStop can cancel the pass that each cache-service connection starts.
     */
    private CacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Do nothing
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls. Every broadcast is ignored unless the
     * service's playlist matches this activity's playlist, so a second playlist screen does not
     * react to another screen's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ( !isPlayingThisPlaylist() ) {
                // Ignore the update, it's coming from some other playlist
                return;
            }
            if ( "com.dalvovik.acc.broadcast.STATE_CHANGED".equals(action) ) {
                final String state = intent.getStringExtra( "com.dalvovik.acc.extra.STATE" );
                // Preparing shows the pause button and resets the position to 0:00. Stopped resets
                // the position and clears the title unless the no_track text is showing. Playing
                // reloads the whole panel. Paused starts blinking the current time.
                switch( AudioService.PlayerState.valueOf(state) ) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again here before
                        // it is reset.
                        if ( seekBar == null ) {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons( false );
                        stopBlinking();
                        // The title is cleared only when it is not already the no_track text, so
                        // that text stays visible after a stop.
                        if (statusText != null && !statusText.equals(Audio445527.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons( false );
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Any state change redraws every row, so per-track playback display follows the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ( "com.dalvovik.acc.broadcast.POSITION_CHANGED".equals(action) ) {
                // The new position arrives in the SEEK_POSITION extra, defaulting to 0 when
                // absent, and drives both the bar and the formatted time. No seek bar means the
                // update is dropped.
                if ( seekBar != null ) {
                    final int newPosition = intent.getIntExtra("com.dalvovik.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress( newPosition );
                    setCurrentTime(TimeFormat.format( newPosition ));
                }
            } else
            if ( "com.dalvovik.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                // An empty text shows no_track. While the player is stopped, a real title is
                // blanked unless no_track is already showing, matching the Stopped case above.
                String nowPlaying = intent.getStringExtra( "com.dalvovik.acc.extra.NOW_PLAYING_TEXT" );
                if ( nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && AudioService.PlayerState.Stopped == audioService.getPlayerState()) {
                    if (statusText != null && !statusText.equals(Audio445527.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle( nowPlaying );
            } else
            if ( "com.dalvovik.acc.broadcast.TRACK_CHANGED".equals(action) ) {
            } else
            if ( "com.dalvovik.acc.broadcast.ERROR".equals(action) ) {
                // Error text from the service replaces the track title. A missing message leaves
                // the title as it is.
                final String errorMessage = intent.getStringExtra( "com.dalvovik.acc.extra.ERROR_MESSAGE" );
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ( "com.dalvovik.acc.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else
            if ( "com.dalvovik.acc.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. Each result arrives after the manager has put the
     * new playlist in its shared slot, which getSharedPlaylist reads.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ( "com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds one matching the old local list, and only then is the new list
                // handed to the service below. The saved repeat and shuffle modes are applied to
                // the new list, since the loaded copy may carry different ones.
                final boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist pending = Audio445527_PlaylistManager.getSharedPlaylist();
                if (pending != null) {
                    playlist = pending;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if ( isPlaying ) {
                        audioService.setPlaylist( playlist );
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else
            if ( "com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // A failed load falls back to rebuilding the playlist from the resource arrays
                // through the manager's expand action.
                expandPlaylist();
            } else
            if ( "com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same adoption as the loaded case, except that nothing is saved here. The expand
                // request already asked the manager to save after expanding. The spinner stops
                // whether or not a playlist was delivered.
                final boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist pending = Audio445527_PlaylistManager.getSharedPlaylist();
                if (pending != null) {
                    playlist = pending;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else
            if ( "com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
                // Do nothing
            } else
            if ( "com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // The status extra must be an exact PlaylistStatus name. Only ERROR_EXPANDING
                // affects the screen, by stopping the refresh spinner; load and save errors are
                // ignored.
                String status = intent.getStringExtra( "com.dalvovik.acc.PlaylistManager.extra.STATUS" );
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Adopts the service's playlist position for a newly loaded playlist and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service's list is a different playlist, the method returns without handing
        // anything over. If the service already holds the old local object (matchesObject), only
        // the player state is copied. Otherwise the service's current index is kept when it still
        // points at the service's current item. If not, the item is searched for in the new list,
        // first by equality and then by uri. For example, with index -1 and current uri "u" at
        // position 2 of the new list, position 2 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.matchesObject(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index not found in the new list (-1) or out of range is not applied, so
                    // the new list keeps its own current position.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * The three receivers are non-null exactly while they are registered, from onStart until
     * onStop, and the null checks there stop them being registered twice.
     */
    AudioServiceReceiver audioReceiver;
    SetRingtoneReceiver ringtoneReceiver;
    PlaylistManagerReceiver playlistReceiver;

    /**
     * Created in onCreate, which runs before onStart registers receivers with it and before onStop
     * unregisters them.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Binding to the player uses the START action, and serviceStarting blocks a second bind while
     * the first connection is still pending. The cache service is bound separately.
     * refreshPlaybackUi runs before either connection exists, so the controls first show the
     * disabled, no-track state until onServiceConnected refreshes them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio445527.this);

        // Bind to our audioService
        if ( !serviceBound && !serviceStarting ) {
            serviceStarting = true;
            final Intent intent = new Intent("com.dalvovik.acc.audio.action.START", null, this, AudioService.class);
            intent.putExtra( "com.dalvovik.acc.extra.PLAYER_TYPE", 0 );
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if ( !cacheBound ) {
            cacheBound = bindService(new Intent("com.dalvovik.acc.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if ( audioReceiver == null ) {
            IntentFilter receiverFilter = new IntentFilter( "com.dalvovik.acc.broadcast.STATE_CHANGED" );
            receiverFilter.addAction( "com.dalvovik.acc.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            receiverFilter.addAction( "com.dalvovik.acc.broadcast.POSITION_CHANGED" );
            receiverFilter.addAction( "com.dalvovik.acc.broadcast.TRACK_CHANGED" );
            receiverFilter.addAction( "com.dalvovik.acc.broadcast.ERROR" );
            receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver( audioReceiver, receiverFilter);
        }
        if ( ringtoneReceiver == null ) {
            IntentFilter receiverFilter = new IntentFilter("com.dalvovik.acc.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.dalvovik.acc.SetRingtoneService.ERROR");
            receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver( ringtoneReceiver, receiverFilter );
        }
        if ( playlistReceiver == null ) {
            IntentFilter receiverFilter = new IntentFilter("com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.dalvovik.acc.Audio445527.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver( playlistReceiver, receiverFilter );
        }
        refreshPlaybackUi();
    }

    /**
     * serviceStarting is set when a bind is requested and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind that has not connected yet is still
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    @Override
    public void onClick(View view) {
        if ( view != null ) {
            final int viewId = view.getId();
            // Play gives this activity's playlist to the service, resetting its error count, then
            // starts playback at the playlist's current index, or 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    final Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svc.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    svc.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    final String event = Audio445527.getEventName();
                    final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
                }
            } else
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else
            if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to the
                // service. Otherwise only the local current index moves and the rows are redrawn,
                // so the next play starts from the new position.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService( intent );
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService( intent );
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and every non-sequential stored
                // order is treated as on.
                Playlist.PlaybackOrder order = getShuffleMode();
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode each time.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshTrackList can
     * scroll back to it. It also stores the playlist's player state and current index. These go
     * into the activity's private preferences, not the shared mode file from getPrefs. Nothing is
     * saved before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            completelyVisiblePosition = completelyVisiblePosition == RecyclerView.NO_POSITION ? 0 : completelyVisiblePosition;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisiblePosition);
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
     * True only when the service is bound, a local playlist exists and the service's playlist is
     * the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The saved preference decides, defaulting to SEQUENTIAL when unset. The stored text must be
     * an exact enum constant name, which setPlaylistMode guarantees by writing order.name(). The
     * later fallbacks to the playlist, then the service, then SEQUENTIAL apply only when getPrefs
     * returns null.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackOrder order = prefs != null
                ? Playlist.PlaybackOrder.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name()))
                : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null){
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Same lookup as getShuffleMode for PREF_KEY_REPEAT_MODE, defaulting to OFF, with
     * setRepeatMode writing the exact mode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null){
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvovik.acc.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds the adapter on first use and later only swaps in the current playlist, then scrolls
     * to the saved row. Pending playback starts only once both the playlist and the service exist;
     * otherwise the flags stay set for onServiceConnected. For example, an intent carrying
     * AutoPlayTrack 4 plays track 4 if the service is stopped, or paused on another playlist, and
     * the index then resets to -1 either way.
     */
    private void refreshTrackList() {
        if ( trackList == null ) {
            return;
        }

        if ( trackList.getAdapter() == null ) {
            trackList.setAdapter(
                    new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio445527 ) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int top = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }

        // Start any pending playback now that the list is available
        if ( playlist != null && audioService != null ) {
            if ( pendingTrackIndex >= 0 ) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !sameList) ) {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else if ( startPlaybackPending ) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !sameList) ) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns here so startPlaybackPending is not
                // touched.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Context-menu item ids are playlist indices, and group ids choose the action.
     * onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6, and this switch also handles groups
     * 11 to 19. An id of -1 or an unknown group reaches the superclass. Every case that breaks out
     * of the switch still returns true at the end.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if ( itemId != -1 ) {
            switch( item.getGroupId() ) {
                case 1:
                    // Set as ringtone
                    if (ringtoneEnabled) {
                        // Each set-as group checks write-settings access first. Only with that
                        // granted does it go on to the storage permission step; otherwise it opens
                        // the write-settings request, which resumes the chain later.
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsThenSetAs(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsThenSetAs(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    // Set as alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsThenSetAs(3, itemId);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        // Shares the label built from the selected track, falling back to the app
                        // name wrapped in listening_to when the label is empty. A missing item or
                        // playlist shows an error toast, and no share screen opens.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String msg = buildTrackLabel(audioItem);
                                if (msg.length() == 0) {
                                    msg = Audio445527.this.getString(R.string.listening_to,
                                            AppInfo.getAppName(Audio445527.this, themeColor));
                                }

                                // Share App Message
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;
                case 11:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Download-and-play applies only to downloadable tracks that are not live
                        // streams. The autoplay intent names the track index, playlist id, manager
                        // prefix and title, and carries a PendingIntent that reloads
                        // PLAYLIST_FILENAME through the manager. Separate IdGenerator request
                        // codes keep the two PendingIntents from replacing each other.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int reqCode = IdGenerator.next();
                            String title = audioItem.title;
                            final Intent autoplayIntent = new Intent("com.dalvovik.acc.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", itemId);
                            autoplayIntent.putExtra("com.dalvovik.acc.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoplayIntent.putExtra("com.dalvovik.acc.extra.PLAYLIST_ID", playlist.playlistId);
                            }
                            autoplayIntent.putExtra("com.dalvovik.acc.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio445527_PlaylistManager.getPreferencePrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.dalvovik.acc.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio445527_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoplayIntent.putExtra("com.dalvovik.acc.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingResult = PendingIntent.getService(this, reqCode, autoplayIntent, 0);
                            if (pendingResult != null) {
                                // When the cache service is bound, it is called directly.
                                // Otherwise the same request is sent to it as a DOWNLOAD intent
                                // carrying the uri, the autoplay flag and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingResult);
                                } else {
                                    final Intent fallback = new Intent("com.dalvovik.acc.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    fallback.putExtra("com.dalvovik.acc.extra.FROM_URI", audioItem.uri);
                                    fallback.putExtra("com.dalvovik.acc.extra.AUTOPLAY", true);
                                    fallback.putExtra("com.dalvovik.acc.extra.AUTOPLAY_INTENT", pendingResult);
                                    startService(fallback);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Caching without autoplay has the same eligibility rules as download, and
                        // falls back to the DOWNLOAD intent with the autoplay flag set to false
                        // when the service is unbound.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                final Intent fallback = new Intent("com.dalvovik.acc.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                fallback.putExtra("com.dalvovik.acc.extra.FROM_URI", audioItem.uri);
                                fallback.putExtra("com.dalvovik.acc.extra.AUTOPLAY", false);
                                startService(fallback);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Stop caching
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                    // Play
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause applies only when the selected row is the current track of the
                        // service's playlist, so pausing another row does nothing.
                        final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if ( playing ) {
                            audioService.errorCount = 0;
                            audioService.setShuffleOnPlay(false);
                            final Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svc);
                            return true;
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if ( playing ) {
                            audioService.errorCount = 0;
                            audioService.setShuffleOnPlay(false);
                            final Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svc);
                            return true;
                        }
                    }
                    break;
                case 18:
                    // Reset the playback position to the start
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean refresh = false;
                        if ( playing ) {
                            audioService.errorCount = 0;
                            audioService.setShuffleOnPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemPath(itemId), 0);
                            }
                            refresh = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemPath(itemId), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        // Deletes the track's cached file, through the bound service or, when
                        // unbound, a DELETE intent carrying the uri.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent deleteFile = new Intent("com.dalvovik.acc.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteFile.putExtra("com.dalvovik.acc.extra.FROM_URI", audioItem.uri);
                                startService(deleteFile);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static final String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        TrackInfoTask lastInfoTask = infoTask;
        if (lastInfoTask != null) {
            lastInfoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts. Any other value
     * throws IllegalArgumentException; setItemAs is called only with the three supported types.
     */
    private String getTypeLabel(int type) {
        String typeString = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    // Content view color
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Exactly one of play and pause is visible. Pause shows only when the flag is true and the
     * service is playing this playlist, so another playlist's playback leaves the play button
     * visible. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean preparing) {
        boolean loadingOrPlaying = preparing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (loadingOrPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (loadingOrPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * statusText is stored even when the view is missing. Saved state and the no_track comparisons
     * elsewhere read it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Seeds the manager's shared playlist with an empty build carrying the file key, the current
     * modes and this class name. It must do this before startService, so the manager expands into
     * that playlist. The EXPAND intent passes the four resource arrays and asks for a save
     * afterwards. The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalvovik.acc.Audio445527.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio445527_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileKey = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio445527_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445527_track_files);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445527_track_titles);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445527_track_descriptions);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445527_track_types);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshSpinner();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) this.findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, layout );
    }

    private MenuItem refreshItem;

    /**
     * Before API 23 the check is skipped and writing counts as allowed, so the set-as chain goes
     * straight to the storage step.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as having cellular service. Only a phone type of NONE
     * disables ringtone options.
     */
    private boolean hasCellularService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item available, a progress bar replaces its icon. Otherwise the request is
     * remembered in progressPending.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            progressPending = false;
        } else {
            // Spinner animation triggered later, from onCreateOptionsMenu
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * The share item is pinned to the toolbar when enabled and removed otherwise. The refresh item
     * is kept only when refreshPending is set. A spinner requested before the menu existed starts
     * here, once refreshItem is assigned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat items apply only when a playlist exists. The shuffle items leave handled false, so
     * the superclass also receives them after the mode change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing text while it is prepared,
                // adding the track uri when it may be shared. Otherwise it uses the playlist's
                // current track label. If the text is still empty, the app name is used instead.
                String msg = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(Audio445527.this.getString(R.string.no_track))) {
                        msg = Audio445527.this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.sharesUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = Audio445527.this.getString(R.string.listening_to,
                            AppInfo.getAppName(Audio445527.this, themeColor));
                }

                // Share App Message
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    final Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            case R.id.refresh: {
                // Refresh saves the list position first, so the rebuilt list can return to the
                // same row, then re-expands the playlist from resources.
                savePreferences();
                expandPlaylist();
                final String event = getEventName();
                final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, checking the shuffle and repeat entries that match
        // the saved preferences.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem playlistModeItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (playlistModeItem != null) {
                    playlistModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set when the player connection arrives and cleared in onDestroy, so every user null-checks
     * it first.
     */
    private AudioService audioService;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // The binder must be a ServiceBinder; the service comes from its reference, which may
            // return null, so later code still checks audioService.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                // Blink the current time while paused
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // The service may already have a playlist (which should equal ours)
                final Playlist other = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it takes this activity's
                // playlist. If it already holds the same playlist, this activity adopts the
                // service's object and points the adapter at it, so both share one current index.
                if ( other == null || other.size() == 0 ) {
                    // Service doesn't have a list, so give it ours to use
                    audioService.setPlaylist(playlist);
                    // Don't need to queue track to play
                    audioService.errorCount = 0;
                    // Don't autostart
                    audioService.setShuffleOnPlay(false);
                } else {
                    // Service has a list, so use it if it equals ours
                    if (playlist.isSamePlaylist(other)) {
                        playlist = other;
                        audioService.errorCount = 0;
                        audioService.setShuffleOnPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(other);
                        }
                    }
                }

                // Playback requested before the service bound, by AutoPlayTrack or the start flag,
                // begins here, and both flags are cleared.
                if ( pendingTrackIndex >= 0 ) {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    startPlaybackPending = false;
                } else if ( startPlaybackPending ) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // Each connection selects the cache data file and loads CACHE_FILENAME, then starts a
            // fresh sync pass that reconciles the cache records with the player's state.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile( "audio_cache.dat" );
            // Load initial data
            cacheService.loadCache( CACHE_FILENAME );
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio445527.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    public static final String CACHE_FILENAME = "Audio445527_cache.dat";

    /**
     * The playlist is put in the manager's shared slot before the SAVE request is sent, so the
     * manager saves this object.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.dalvovik.acc.Audio445527.PlaylistManager.action.SAVE", null,
                this,
                Audio445527_PlaylistManager.class );
        intent.putExtra("com.dalvovik.acc.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio445527_PlaylistManager.setSharedPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Request codes 1 to 3 are the set-as types used by setAsWithStoragePermission. An empty
     * result array means the request was cancelled, and both that and a denial just drop the
     * request. The pending fields are cleared after every result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Refuses to continue without mounted external storage, an item at a valid index, or a
     * non-stream track, and ringtones also need cellular service. Each refusal shows a toast
     * naming the sound type. Otherwise SetRingtoneService receives the item, the type and the
     * asset folder.
     */
    private void setItemAs(int itemId, int type) {
        if (!Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() )) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Special case: ringtones are unsupported on Wifi-only devices
                if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_ITEM", audioItem);
                // Don't forget in case it's a local asset
                intent.putExtra("com.dalvovik.acc.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                intent.putExtra("com.dalvovik.acc.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean configChanging;

    /**
     * Saving on every pause keeps the list position and current track stored even if the process
     * is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        configChanging = false;
    }

    /**
     * Only expandable playlists react. The manager's last status decides: EXPANDED re-runs the
     * expansion, SAVED reloads the file with a one-day age limit, and any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio445527_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, so a save does
        // not overlap an expansion still in progress.
        if (playlistExpandable && !Audio445527_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from audioService
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver( this.audioReceiver );
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( this.ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver( this.playlistReceiver );
            playlistReceiver = null;
        }

        // The cached views are dropped, so they are looked up again on return. A null seekBar also
        // makes progressUpdater stop rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack( position );

        final String event = getEventName();
        final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
    }

    /**
     * Menu entries use the row index as item id and the group ids that onContextItemSelected
     * switches on. The info entry appears only when the row has an item. The ringtone entry also
     * requires cellular service, matching the check in setItemAs.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * startPlaybackPending asks for playback from track 0. pendingTrackIndex, taken from the
     * AutoPlayTrack intent extra, asks for a given track. Either one waits until both the playlist
     * and the service exist.
     */
    private boolean startPlaybackPending;

    private int pendingTrackIndex = -1;

    private String statusText;

    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    private SeekBar seekBar;

    /**
     * Moves the playlist to index, then plays only when the adapter holds an item there and the
     * service is bound. If the binding was lost, the play intent is also used to bind again.
     * Otherwise the panel is refreshed at once.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ( track != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            // Don't autostart
            audioService.setShuffleOnPlay(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.dalvovik.acc.extra.TRACK_INDEX", index);
            startService(svc);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(svc, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: broadcastManager must exist before onStart registers receivers, the
        // controls stub must be inflated before its buttons are looked up, and trackList must be
        // set up before refreshTrackList uses it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up toolbar title
        setToolbarTitle(R.string.Audio445527_activity_title);

        // Inflate media control panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Specify the id of the inflated layout if needed
            stub.setInflatedId(View.NO_ID);
            // Inflate and set the layout for the ViewStub
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide view if inflating failed
                stub.setVisibility(View.GONE);
            }
        }

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleModeButton != null ) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatModeButton != null ) {
            repeatModeButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppIconRes(this);
        }

        boolean restored;

        // Restores the info dialog fields, the pending fetch, the track title and the menu flags
        // saved by onSaveInstanceState.
        if ( savedInstanceState != null ) {
            restored = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restored;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A fetch still waiting for its result also counts as a restore, so the playlist load
            // below uses a zero age limit.
            if ( pendingInfoItem != null ) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }
            progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshPending = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else {
            restored = false;
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            pendingTrackIndex = intent.getIntExtra(AutoPlayTrack, -1);
        }
        startPlaybackPending = false;

        // When the manager is idle, an expandable playlist is loaded with one-day maxAge on a
        // fresh start, or 0 when restoring or when the info dialog was open. A non-expandable
        // playlist is built at once from the four resource arrays. When the manager is busy, its
        // pending broadcast will deliver the list, so only the menu flags and spinner are set up.
        if ( !Audio445527_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445527_track_types, R.array.Audio445527_track_files);
            if ( playlistExpandable ) {
                refreshPending = true;
                startPlaylistLoad(!showingTrackInfo && !restored ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio445527.this);
                builder.fileKey = PLAYLIST_KEY;
                builder = builder.fromResources(Audio445527.this, R.array.Audio445527_track_files, R.array.Audio445527_track_titles,
                        R.array.Audio445527_track_descriptions, R.array.Audio445527_track_types );
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshTrackList();
            }
        } else {
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio445527_track_types, R.array.Audio445527_track_files);
                refreshPending = playlistExpandable;
            }
            if ( Audio445527_PlaylistManager.isExpanding(this) ) {
                // Expansion already in progress, do not queue another one
                startRefreshSpinner();
            }
        }

        // Set sound stream to music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display currentDisplay = windowManager.getDefaultDisplay();
        if ( currentDisplay != null ) {
            // Records the display rotation at creation.
            displayRotation = currentDisplay.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme until a swatch arrives.
        applyThemeColors( -1 );
    }

    private int displayRotation = -1;

    /**
     * A background of -1 leaves the control panel's color unchanged. The accent passes through
     * unchanged, so -1 there again means taking the accent from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int accent) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controlsLayout = (LinearLayout) findViewById( R.id.music_controls );
            if ( controlsLayout != null ) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyThemeColors(accent);
    }

    private int toolbarColor;

    // -1 derives the accent color from the toolbar theme
    private void applyThemeColors(int resolvedAccentColor) {
        // activeColor comes from the given accent or from the toolbar theme's foreground.
        // inactiveColor is a dimmed version of it when a toolbar theme exists, and equals
        // activeColor otherwise. Controls take the active tint, while both indicators start
        // inactive until updateShuffleIndicator and updateRepeatIndicator adjust them.
        if (resolvedAccentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                resolvedAccentColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                this.activeColor = resolvedAccentColor;
            }
        } else {
            this.activeColor = resolvedAccentColor;
        }
        this.inactiveColor = this.activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.activeColor);
        }

        ImageView button = (ImageView) this.findViewById( R.id.play );
        if ( button != null ) {
            button.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        button = (ImageView) this.findViewById( R.id.pause );
        if ( button != null ) {
            button.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }

        TextView trackTitle = (TextView) findViewById( R.id.track_title );
        if ( trackTitle != null ) {
            trackTitle.setTextColor( this.activeColor );
        }

        TextView currentTime = (TextView) findViewById( R.id.time_current );
        if ( currentTime != null ) {
            currentTime.setTextColor( this.activeColor );
        }

        button = (ImageView) this.findViewById( R.id.prev );
        if ( button != null ) {
            button.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }
        button = (ImageView) this.findViewById( R.id.next );
        if ( button != null ) {
            button.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView shuffleIndicatorView = (ImageView) this.findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicatorView != null ) {
            shuffleIndicatorView.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView repeatIndicatorView = (ImageView) this.findViewById( R.id.indicator_repeat );
        if ( repeatIndicatorView != null ) {
            repeatIndicatorView.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        TextView totalTime = (TextView) findViewById( R.id.time_total );
        if ( totalTime != null ) {
            totalTime.setTextColor( this.activeColor );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is read only while the info dialog is showing. Otherwise the last
        // stored offset is written back out with the other dialog fields.
        if ( pendingInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingInfoItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if (showingTrackInfo) {
            if ( trackInfoView != null ) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if ( scrollView != null ) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", progressPending );
        outState.putBoolean( "NeedRefreshAction", refreshPending );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void refreshPlaybackUi() {

        // Looks up the seek bar again each time, since onStop clears it. With the service prepared
        // on this playlist, it sets maximum, position, times and title, and starts the one-second
        // progressUpdater while playing. Without this playlist playing, the panel is disabled and
        // reset to no_track.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Set up UI
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no view has been cached yet,
                    // no status exists, or the no_track text is showing, so an error message set
                    // earlier stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(Audio445527.this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    // -1 from the service means no position, shown as progress 0 and 0:00. The
                    // same applies to an unknown duration.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        currentTime = TimeFormat.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    int totalTime = audioService.getDuration();
                    String totalString = "0:00";
                    if (totalTime != -1) {
                        totalString = TimeFormat.format(totalTime);
                    }
                    setTotalTime(totalString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is playing.
                        // Otherwise the time label simply follows the thumb.
                        if (fromUser && Audio445527.this.audioService != null) {
                            final boolean playing = isPlayingThisPlaylist();
                            if (playing) {
                                Audio445527.this.audioService.seekTo(progress);
                            }
                            Audio445527.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(Audio445527.this.getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private final Handler handler = new Handler();

    public static final String AutoPlayTrack = "AutoPlayTrack";

    /**
     * File key given to every PlaylistBuilder in this activity, so each build of this screen's
     * list carries the same key.
     */
    public static final String PLAYLIST_KEY = "Audio445527/" + "playlist" + "_" + "870229" + "_" + "739462" + "_" + "445527";

    boolean blinkVisible = false;

    /**
     * Each tick swaps the current-time label between visible and invisible. stopBlinking stops the
     * ticks and leaves the label visible.
     */
    private final BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the bar and time label, then posts itself again after 1000 ms only while the service
     * is playing and seekBar is non-null. A pause or onStop therefore ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                final int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * -1 until onCreate stores AppInfo.getAppIconRes. It is then passed to AppInfo.getAppName for
     * the share fallback text.
     */
    int themeColor = -1;

    /**
     * These flags gate the matching context-menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = this.getResources().getStringArray( R.array.activity_000_classes );
        return parentClassNames;
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
