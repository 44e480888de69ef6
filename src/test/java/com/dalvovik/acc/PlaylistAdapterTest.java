/*
 * Puts PlaylistAdapter in a RecyclerView inside a plain activity. The test class is both the tap
 * listener and the context-menu listener and records the index each one receives. The checks cover
 * row texts, the activated mark on the current track's row, the index a tap passes, the index a
 * long press passes, and replacing the playlist through setPlaylist.
 */
package com.dalvovik.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Both indexes stay -1 until their callback fires.
     */
    private int clickedIndex = -1;
    private int menuIndex = -1;
    private RecyclerView recycler;

    @Override
    public void onTrackClick(int index) {
        clickedIndex = index;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        menuIndex = index;
        // Puts one item on the menu, with the row index as its id.
        menu.add(6, index, 0, "Track info");
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The RecyclerView is laid out with a vertical LinearLayoutManager inside the activity, so
        // it has rows to read through getChildAt.
        recycler = new RecyclerView(activity, null);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(recycler);
    }

    /**
     * Builds an asset playlist from the titles alone: files are named track1.wav, track2.wav and
     * so on, and each description is the title followed by " description".
     */
    private static Playlist playlist(String... titles) {
        String[] files = new String[titles.length];
        String[] descriptions = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "track" + (i + 1) + ".wav";
            descriptions[i] = titles[i] + " description";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Audio445334/test", "Test")
                .addTracks(files, titles, descriptions, types).build();
    }

    /**
     * Reads the text of one view in the row at the given child position.
     */
    private String text(int row, int viewId) {
        return ((TextView) recycler.getChildAt(row).findViewById(viewId)).getText().toString();
    }

    @Test
    public void rowsShowTracksAndTakeTapsAndLongPresses() {
        Playlist playlist = playlist("Silence One", "Silence Two");
        // With current index 1, only row 1 is activated.
        playlist.setCurrentIndex(1);
        recycler.setAdapter(new PlaylistAdapter(recycler.getContext(), this, this, playlist,
                R.layout.audio_list_row_audio445334));

        assertEquals(2, recycler.getChildCount());
        assertEquals("Silence One", text(0, R.id.title));
        assertEquals("Silence One description", text(0, R.id.description));
        assertEquals("Silence Two", text(1, R.id.title));
        assertFalse(recycler.getChildAt(0).isActivated());
        assertTrue(recycler.getChildAt(1).isActivated());

        recycler.getChildAt(1).performClick();
        assertEquals(1, clickedIndex);

        View row = recycler.getChildAt(0);
        assertTrue(row.performLongClick());
        assertEquals(0, menuIndex);
    }

    @Test
    public void setPlaylistReplacesRowsAndMovesTheMark() {
        PlaylistAdapter adapter = new PlaylistAdapter(recycler.getContext(), this, this,
                playlist("Silence One"), R.layout.audio_list_row_audio445334);
        recycler.setAdapter(adapter);

        Playlist expanded = playlist("Silence One", "Silence Two", "Local Radio");
        expanded.setCurrentIndex(2);
        // Replacing the playlist redraws all three rows and moves the activated mark to the new
        // current index, 2.
        adapter.setPlaylist(expanded);

        assertEquals(3, recycler.getChildCount());
        assertEquals("Local Radio", text(2, R.id.title));
        assertTrue(recycler.getChildAt(2).isActivated());

        recycler.getChildAt(2).performClick();
        assertEquals(2, clickedIndex);
    }
}
