/*
 * Shared Robolectric fixture for screen tests. Constructing it mounts external storage, gives
 * every media source 60 s, makes AsyncTask work run on the calling thread, and creates one
 * AudioService and one AudioCacheService whose binders bindService will return. serve optionally
 * answers the track data's remote URLs from a local HTTP server on port 8080. open builds a screen
 * and then drains the services the app started. Further actions that start services need another
 * runServices, and close destroys the two services at the end of a test.
 */
package com.dalvovik.acc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part under Robolectric, for the screen tests and the start example: media info for the
 * player shadow, mounted storage, the two bound services, and the services the app starts run as
 * Android would run them.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built once per Host. Start intents and bindService calls for this service both reach this
     * one instance, so its state carries across the whole test.
     */
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any data source gets a 60000 ms length and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Work passed to AsyncTask runs inline in execute, so its result is ready before the
        // caller goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The audio binder is registered by component name. The cache binder is registered only
        // for its START intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dalvovik.acc.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Serves the remote things of the track data (res/values/urls.xml) from this machine. */
    HttpServer serve() throws IOException {
        byte[] wav;
        // The same asset bytes are served both as the wav file and as the stream.
        try (InputStream in = app.getAssets().open("Audio445334/track1.wav")) {
            wav = in.readAllBytes();
        }
        // Must match the address the server binds. The m3u's single entry points back to this
        // server's wav path. HttpServer.create throws if port 8080 is already in use.
        String host = "http://127.0.0.1:8080";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        reply(server, "/audio/silence.wav", "audio/wav", wav);
        reply(server, "/stream", "audio/mpeg", wav);
        reply(server, "/7.html", "text/html",
                "<html><body>3,1,7,100,5,128,Local Song</body></html>".getBytes());
        reply(server, "/playlist.m3u", "audio/x-mpegurl",
                ("#EXTM3U\n#EXTINF:60,Remote Silence\n" + host + "/audio/silence.wav\n").getBytes());
        server.start();
        return server;
    }

    /**
     * Every request to the path, whatever its method, gets 200, the given content type and the
     * whole body, with a fixed length header. Closing the output stream ends the exchange.
     */
    private static void reply(HttpServer server, String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Opens a screen as its launcher entry does, and lets the services it starts run. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // setup takes the activity through create, start, resume and visible. Services it started
        // during those steps then run in runServices.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        runServices();
        return controller;
    }

    /** Ends the host's two services, so that their receivers do not outlive the test. */
    void close() {
        // Called directly, because the two services are never run through a controller's destroy.
        audioService.onDestroy();
        cacheService.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Runs every service start the app has asked for, then the main looper. */
    void runServices() {
        Intent intent;
        // The idle runs first, so that starts posted to the main looper are already queued.
        shadowOf(Looper.getMainLooper()).idle();
        // A service started while another is handled is picked up by a later turn of this loop,
        // since the looper is idled after each one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // The two host services get their intents delivered to the shared instances instead of
            // new ones, which keeps their state and binders.
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                // Any other service is built fresh for each intent. An IntentService has its
                // onHandleIntent called reflectively on this thread, so the method must be
                // declared by that class itself.
                try {
                    Service service = Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class), intent).create().get();
                    if (service instanceof IntentService) {
                        Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(service, intent);
                    } else {
                        service.onStartCommand(intent, 0, 1);
                    }
                } catch (ReflectiveOperationException e) {
                    // A failed class lookup, method lookup or call fails the test.
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
