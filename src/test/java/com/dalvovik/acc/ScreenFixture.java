/*
 * Base for the parameterized screen tests. The runner builds one test instance for each screen
 * class that screens() returns. Before each test, a new Host starts its HTTP server and opens that
 * screen, and the controller and activity are kept for the subclasses. After each test, the
 * activity is taken through pause, stop and destroy, then the host is closed and the server is
 * stopped with no delay.
 */
package com.dalvovik.acc;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The six screens, each opened through the Host with the remote tracks served, and closed again. */
abstract class ScreenFixture {
    /**
     * The name pattern {0} labels each parameterized run with the screen class it was built for.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio445334.class}, {Audio445516.class}, {Audio445519.class},
                {Audio445521.class}, {Audio445523.class}, {Audio445527.class}});
    }

    final Class<? extends Activity> screen;
    Host host;
    HttpServer server;
    ActivityController<? extends Activity> controller;
    Activity activity;

    ScreenFixture(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        host = new Host();
        server = host.serve();
        controller = host.open(screen);
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.close();
        server.stop(0);
    }
}
