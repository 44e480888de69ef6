/*
 * A runnable demonstration that asserts nothing. It opens the screen chosen by the screen system
 * property through a Host with the tracks served. It then prints the title, each adapter row, the
 * current track and the player state with its playlist id, and stops the server.
 */
package com.dalvovik.acc;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start example: opens the screen named by -Dscreen (default Audio445334) and prints what it shows.
 * mvn -q test -Dtest=StartExample -Dscreen=Audio445516
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio445334");
        Host host = new Host();
        com.sun.net.httpserver.HttpServer server = host.serve();
        // Class.forName looks the name up in this package, so an unknown screen throws
        // ClassNotFoundException, and a class that is not an activity makes asSubclass throw
        // ClassCastException.
        Activity activity = host.open(Class.forName("com.dalvovik.acc." + screen).asSubclass(Activity.class)).get();
        System.out.println("Screen: " + activity.getTitle());
        Playlist playlist = host.audioService.getPlaylist();
        PlaylistAdapter adapter = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView)
                activity.findViewById(R.id.recycler)).getAdapter();
        // The adapter null check makes a screen with no adapter print no rows; rows are numbered
        // from 1 for display.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description + " [" + item.type + "]");
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Player: " + host.audioService.getPlayerState()
                + (playlist == null ? "" : ", playlist " + playlist.playlistId));
        server.stop(0);
    }
}
