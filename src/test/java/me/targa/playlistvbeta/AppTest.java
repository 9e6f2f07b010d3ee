/*
 * Shared Robolectric setup for the app tests. Before each test it fakes media of 60000 ms for
 * every source and starts a local HTTP server answering from pages; after each it stops the
 * server. The helpers drive the main looper, open the player and read views by tag.
 */
package me.targa.playlistvbeta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import me.targa.playlistvbeta.activity.PlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part for the tests: media of 60 s for every link, a web server on 127.0.0.1, and the looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Keyed by the request path with its query, e.g. "/watch?v=abc"; tests fill it before opening
     * a link.
     */
    protected final Map<String, String> pages = new HashMap<>();
    protected HttpServer server;
    protected String base;

    @Before
    public void setUpHost() throws Exception {
        setUpMedia();
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = pages.get(exchange.getRequestURI().toString());
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // Unknown paths answer 404 with length -1, meaning no body; known ones answer 200 with
            // the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "127.0.0.1:" + server.getAddress().getPort();
    }

    protected static void setUpMedia() {
        // Every source gets a duration of 60000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Positions in ms, give or take the few ms that the player's clock moves on its own. */
    protected static void assertNear(int expected, int actual) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 500);
    }

    @After
    public void stopHost() {
        server.stop(0);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, or fails after 5 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Sleeps between looper runs so the server and HTTP client threads can finish and post
        // their results to the main thread.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(10);
        }
    }

    protected static PlayerActivity openPlayer(Intent intent) {
        // setup runs create, start and resume; the looper is then drained once so posted work has
        // run.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected static View view(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** The title or link ("title", "link") that the player shows. */
    protected static String shown(Activity activity, String tag) {
        return ((TextView) view(activity, tag)).getText().toString();
    }
}
