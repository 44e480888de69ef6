/*
 * Tests the two info tasks with no activity involved. ShoutcastInfoTask reads a stats page served
 * at /7.html by a local HttpServer, and AssetTrackInfoTask reads tags from a packaged asset.
 * Results land in fields through the listener or a lambda, and finish() waits on the background
 * work and idles the main looper so the callbacks have run before the asserts read them.
 */
package com.dalvovik.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Each test method gets a fresh instance, so these stay null or 0 until a callback sets them,
     * which the assertNull checks depend on.
     */
    private AudioSource resolved;
    private String errorUrl;
    private int errorCode;
    private TrackInfo trackInfo;

    private final AudioSourceResolver.PlaylistListener listener =
            new AudioSourceResolver.PlaylistListener() {
                @Override
                public void onSourceResolved(AudioSource source) {
                    resolved = source;
                }

                @Override
                public void onError(String url, int code) {
                    errorUrl = url;
                    errorCode = code;
                }
            };

    /**
     * Only the stream tests create a server, hence the null check; stop(0) closes it without
     * waiting for open exchanges.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves page as the stream server's /7.html and returns the stream URL. */
    private String serve7Html(final String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the address after start
        // to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL points at the server root with the ;stream.mp3 suffix, so the task itself has to
        // derive the /7.html address from the stream URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The 10-second timeout turns a hung request into a TimeoutException instead of a stuck
        // test, and get also rethrows a failure in the background work as an ExecutionException.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatsComeFromThe7HtmlPage() throws Exception {
        // The body holds current listeners, status, peak, max, unique listeners and bitrate, then
        // the song, so 12,1,40,100,9,128 fills the six numbers. The song keeps its own comma, and
        // &amp; must come out as &.
        String url = serve7Html("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Simon &amp; Garfunkel - Mrs. Robinson, live</body></html>");

        finish(new ShoutcastInfoTask(listener).execute(url));

        assertNull(errorUrl);
        assertEquals(12, resolved.currentListeners);
        assertEquals(1, resolved.status);
        assertEquals(40, resolved.peakListeners);
        assertEquals(100, resolved.maxListeners);
        assertEquals(9, resolved.uniqueListeners);
        assertEquals(128, resolved.bitrate);
        assertEquals("Simon & Garfunkel - Mrs. Robinson, live", resolved.getSongTitle());
    }

    @Test
    public void malformedPageCallsTheErrorPathWithTheStreamUrl() throws Exception {
        // A body without the numbered fields must reach onError with the exact stream URL and
        // ERROR_BAD_HTML, leaving resolved null.
        String url = serve7Html("<html><body>Not a SHOUTcast server</body></html>");

        finish(new ShoutcastInfoTask(listener).execute(url));

        assertNull(resolved);
        assertEquals(url, errorUrl);
        assertEquals(ShoutcastInfoTask.ERROR_BAD_HTML, errorCode);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication()
                .getAssets().openFd("Audio445334/track1.wav");
        // The data source is built from the same descriptor, offset and length that the task is
        // given, so the tags added here are keyed to what the task reads.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        finish(new AssetTrackInfoTask(info -> trackInfo = info).execute(descriptor));

        assertEquals("The Artist", trackInfo.artist);
        assertEquals("The Album", trackInfo.album);
        assertEquals("1999", trackInfo.year);
    }
}
