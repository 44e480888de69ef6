/*
 * Drives each screen the way a user would, with view clicks and option items sent to the activity.
 * Every action is followed by host.runServices(), so the asserts can read both the AudioService
 * state and the views that follow it. Track titles and the activity label are looked up by a
 * resource name built from the screen's simple class name, such as Audio445334_track_titles, so
 * each screen needs its own array and string.
 */
package com.dalvovik.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** Opening a screen, playing a row, the player controls, shuffle and repeat, on the six screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest extends ScreenFixture {
    public ScreenPlaybackTest(Class<? extends Activity> screen) {
        super(screen);
    }

    /**
     * getIdentifier gives 0 when no array carries the screen's name, and getStringArray(0) then
     * throws Resources.NotFoundException.
     */
    private String[] titles() {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen.getSimpleName() + "_track_titles", "array", activity.getPackageName()));
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    /**
     * Runs the services after the click, so the caller's checks see the state after whatever the
     * click started has been handled.
     */
    private void tap(View view) {
        view.performClick();
        host.runServices();
    }

    /**
     * Calls the activity's handler directly with a fake item that carries only the id, so no menu
     * has to be inflated or shown.
     */
    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.runServices();
    }

    /**
     * getChildAt indexes the laid-out child views, so the row must be on screen; the first test
     * checks that at least three are.
     */
    private void playRow(int row) {
        tap(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row));
    }

    @Test
    public void opensWithRowsTitleAdsAndControls() {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // The other tests play rows 0 and 1 and step with next and prev, so they rely on these
        // laid-out rows.
        assertTrue(rows.getChildCount() >= 3);
        assertEquals(titles()[0], ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(titles()[1], ((TextView) rows.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen.getSimpleName()
                + "_activity_title", "string", activity.getPackageName())), activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        // isShown is true only when the view and all its ancestors are visible, so this also
        // checks that the controls bar itself is shown.
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title).getText().toString());
    }

    @Test
    public void leavingBeforeTheServicesConnectUnbindsThem() {
        // Counts the connections already held by the fixture's own open screen, so the final check
        // covers only the second activity built below.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        // started and stopped again before the main looper delivers the two connections
        Robolectric.buildActivity(screen).create().start().stop().destroy();
        // An equal count means the second activity's binds were undone on stop or destroy, even
        // though its connections were never delivered.
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void tappingRowPlaysItAndScreenFollows() {
        playRow(1);
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getPlayerState());
        assertEquals(titles()[1], host.audioService.getCurrentItem().title);
        assertEquals(titles()[1], text(R.id.track_title).getText().toString());
        // The served track is expected to last 60000 ms, shown as minutes and seconds, so 60000 ms
        // reads 1:00 and the seekbar maximum equals the duration in milliseconds.
        assertEquals("1:00", text(R.id.time_total).getText().toString());
        assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(activity.findViewById(R.id.pause).isShown());
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        playRow(0);
        tap(activity.findViewById(R.id.pause));
        assertEquals(AudioService.PlayerState.Paused, host.audioService.getPlayerState());
        assertTrue(activity.findViewById(R.id.play).isShown());
        tap(activity.findViewById(R.id.play));
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getPlayerState());
        // From row 0, next must show row 1's title, and prev must return to row 0 in both the
        // service and the view.
        tap(activity.findViewById(R.id.next));
        assertEquals(titles()[1], text(R.id.track_title).getText().toString());
        tap(activity.findViewById(R.id.prev));
        assertEquals(titles()[0], host.audioService.getCurrentItem().title);
        assertEquals(titles()[0], text(R.id.track_title).getText().toString());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; a 30000 ms position must
        // reach the service and show as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.runServices();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current).getText().toString());
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getPlayerState());
        // After stop, the title is empty rather than the no_track text a fresh screen shows, and
        // the elapsed time is back at 0:00.
        assertEquals("", text(R.id.track_title).getText().toString());
        assertEquals("0:00", text(R.id.time_current).getText().toString());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndApplied() {
        // The preferences file is named after AudioActivity rather than the screen, so all six
        // screens read and write the same PLAYLIST_MODE and REPEAT_MODE keys.
        SharedPreferences prefs = activity.getSharedPreferences("com.dalvovik.acc.AudioActivity", Activity.MODE_PRIVATE);
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audioService.getPlaybackOrder());
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, host.audioService.getPlaybackOrder());
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // Tears down by hand and opens the screen on a new Host, so the last check reads the
        // repeat mode the new service has after opening; the After method then closes this second
        // controller and host, and the original server.
        controller.pause().stop().destroy();
        host.close();
        host = new Host();
        controller = host.open(screen);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }
}
