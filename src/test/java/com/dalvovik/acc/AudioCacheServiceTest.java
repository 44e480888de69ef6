/*
 * Drives AudioCacheService end to end under Robolectric, against a local HTTP server that serves a
 * small fake MP3 and an HTML page. Robolectric only records started services, so
 * runStartedServices pops each started intent and hands it to the cache service or to a new
 * downloader, loader or saver. It idles the main looper after each one, so posted broadcasts
 * arrive before the next intent runs. The tests cover download and delete, the foreground stop on
 * a repeat download or missing storage, the refusal of HTML, and saving and reloading the map with
 * a legacy file merged in.
 */
package com.dalvovik.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Starts with the ID3 tag marker; the downloaded file is compared byte for byte against this
     * array.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private final List<ServiceController<AudioCacheService>> running = new ArrayList<>();
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so any work they start has finished before the
        // next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/track.mp3", "audio/mpeg", AUDIO);
        serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        service = bindCacheService().get();
    }

    private void serve(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
        // LocalBroadcastManager outlives the test: unregister the services' receivers
        for (ServiceController<AudioCacheService> controller : running) controller.destroy();
    }

    /** Creates the service and selects the cache file as the activities' cache connection does. */
    private ServiceController<AudioCacheService> bindCacheService() {
        // create runs only onCreate. selectFile then does what a binding activity's cache
        // connection would, and any services it starts are run at once.
        ServiceController<AudioCacheService> created = Robolectric.buildService(AudioCacheService.class).create();
        created.get().selectFile("audio_cache.dat");
        runStartedServices(created.get());
        running.add(created);
        return created;
    }

    /** Runs the services started so far (IntentServices handle their intent as their worker thread would). */
    private void runStartedServices(AudioCacheService cacheService) {
        Intent intent;
        // Loops until no started intent is left, so intents started while handling one are also
        // run in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                // Each worker intent gets a new service instance built with that intent, and its
                // onHandleIntent is called directly on the test thread.
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            }
            // Delivers what was posted to the main thread, such as local broadcasts, before the
            // next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void send(String action, String uri) {
        Intent intent = new Intent("com.dalvovik.acc.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra("com.dalvovik.acc.extra.FROM_URI", uri);
        app.startService(intent);
        runStartedServices(service);
    }

    @Test
    public void downloadsATrackAndDeletesItAgain() throws Exception {
        String uri = base + "/track.mp3";
        send("DOWNLOAD", uri);

        File file = new File(service.getCachedPath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.isCached(uri));

        send("DELETE", uri);

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void aTrackAlreadyCachedOrNoStorageEndsTheForegroundDownload() {
        String uri = base + "/track.mp3";
        send("DOWNLOAD", uri);
        // The second DOWNLOAD finds the track already cached, and the service is expected to leave
        // the foreground for it.
        send("DOWNLOAD", uri);
        assertTrue(shadowOf(service).isForegroundStopped());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        send("DOWNLOAD", base + "/page");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesAnHtmlAnswer() {
        String uri = base + "/page";
        // The page answers 200 with a text/html type; the item must end in ERROR with no file at
        // its cache path.
        send("DOWNLOAD", uri);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(new File(service.getCachedPath(uri)).exists());
    }

    @Test
    public void savesAndLoadsTheCacheMapWithTheLegacyFileMergedIn() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setFilename("http://legacy/a.mp3", "a.mp3");
        legacy.setPinned("http://legacy/a.mp3", true);
        legacy.setStatus("http://legacy/a.mp3", CacheItem.CacheState.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("Audio445334_cache.dat", Context.MODE_PRIVATE)) {
            legacy.writeTo(out);
        }
        service.loadCache("Audio445334_cache.dat");
        runStartedServices(service);
        // An entry made after the merge, with QUEUED state and progress 42, checks that the saved
        // map keeps both merged and current entries.
        service.setStatus("http://current/b.mp3", CacheItem.CacheState.QUEUED);
        service.setProgress("http://current/b.mp3", 42);
        assertFalse(app.getFileStreamPath("Audio445334_cache.dat").exists());

        // SAVE_CACHE needs no URI. The saver runs inside send, so the file is written before the
        // first service is destroyed.
        send("SAVE_CACHE", null);
        // The first service is removed from running so that tearDown does not destroy it twice.
        // The newly bound service must then read the entries back from the saved file.
        running.remove(0).destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService loaded = bindCacheService().get();

        CacheItem a = loaded.getItem("http://legacy/a.mp3");
        assertTrue(a.pinned);
        assertEquals("a.mp3", a.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        CacheItem b = loaded.getItem("http://current/b.mp3");
        assertEquals(CacheItem.CacheState.QUEUED, b.state);
        assertEquals(42, b.progress);
    }
}
