/*
 * Tests the player's casting: the route buttons, handing the stream to the remote media client and
 * taking it back, resolving video pages before casting, and rebuilding the player from what the
 * device plays. Each check reads the current session's RemoteMediaClient through CastContext.
 */
package me.targa.playlistvbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.orm.SugarRecord;

import java.time.Duration;

import me.targa.playlistvbeta.activity.PlayerActivity;
import me.targa.playlistvbeta.model.Channel;
import me.targa.playlistvbeta.model.Recent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CastTest extends AppTest {

    /**
     * Assumes a current cast session; the tests call it only after a route button has been
     * clicked.
     */
    private static RemoteMediaClient device() {
        return CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager()
                .getCurrentCastSession().getRemoteMediaClient();
    }

    private static MediaInfo onDevice() {
        return device().getMediaInfo();
    }

    @Test
    public void connectingCastsTheStreamAndDisconnectingResumesLocally() throws Exception {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://s/film.mp4"))).create();
        PlayerActivity activity = controller.get();
        View button = activity.findViewById(R.id.mediaRouteButton);
        // The route button stays hidden after create alone and shows once the activity is resumed
        // and visible.
        assertEquals(View.GONE, button.getVisibility());
        controller.start().resume().visible();
        idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mediaRouteButton2).getVisibility());

        // A click connects: the local player view hides, the casting view shows, and the device
        // gets the link, its type and the file name as title.
        button.performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.player).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chromecast).getVisibility());
        MediaInfo media = onDevice();
        assertEquals("http://s/film.mp4", media.getContentId());
        assertEquals("video/mp4", media.getContentType());
        assertEquals("film.mp4", media.getCustomData().getString("title"));
        assertEquals("Casting to Living Room TV",
                ((TextView) activity.findViewById(R.id.subtitle_textview)).getText().toString());

        // Ten seconds on the looper clock plus a real pause move the device position on before
        // back saves it, expected near 10000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(1500);
        idle();
        activity.onBackPressed();
        assertNear(10000, Recent.first(Recent.class).getCurrentTime());

        // A second click disconnects and playback returns to the local player; the saved position
        // is then expected near 8000 ms.
        button.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player).getVisibility());
        activity.onBackPressed();
        assertNear(8000, Recent.last(Recent.class).getCurrentTime());

        // A third click casts again; after 5 more seconds the saved position is expected near 9000
        // ms.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(1500);
        idle();
        activity.onBackPressed();
        assertNear(9000, Recent.last(Recent.class).getCurrentTime());
    }

    @Test
    public void routeButtonsShowWhileADeviceIsNearAndClosedScreensStopListening() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://s/film.mp4"));
        ActivityController<PlayerActivity> closed = Robolectric.buildActivity(PlayerActivity.class, link).setup();
        idle();
        // The first screen is closed before the second one casts, and its casting view must stay
        // hidden, so closed screens no longer react to the session.
        closed.pause().stop().destroy();
        PlayerActivity open = openPlayer(link);
        assertEquals(View.VISIBLE, open.findViewById(R.id.mediaRouteButton).getVisibility());
        open.findViewById(R.id.mediaRouteButton).performClick();
        idle();
        assertEquals(View.GONE, closed.get().findViewById(R.id.chromecast).getVisibility());
        // A player opened while the session is live shows the second route button too.
        assertEquals(View.VISIBLE, openPlayer(link).findViewById(R.id.mediaRouteButton2).getVisibility());
    }

    @Test
    public void videoPageIsCastAsItsStreamOrElseAsTheLink() throws Exception {
        // The page holds an fmt_stream_map with entries split by "|"; the device must end up with
        // the stream the test expects from it.
        pages.put("/watch?v=abc", "<script>var cfg = {\"fmt_stream_map\": \"aa\\u0058Y|bbZW|cc12\"};</script>\n");
        // Casting is started from a plain link first, so the later players open straight onto the
        // device.
        openPlayer(new Intent(Intent.ACTION_VIEW, Uri.parse("http://s/film.mp4")))
                .findViewById(R.id.mediaRouteButton).performClick();
        openPlayer(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + base + "/watch?v=abc")));
        waitFor(() -> "bbXY".equals(onDevice().getContentId()));
        final String missing = "http://" + base + "/watch?v=missing";
        openPlayer(new Intent(Intent.ACTION_VIEW, Uri.parse(missing)));
        // The missing page answers 404, and the link itself is cast instead.
        waitFor(() -> onDevice() != null && missing.equals(onDevice().getContentId()));
    }

    @Test
    public void reopeningWhileCastingRestoresFromTheDevice() throws Exception {
        // Two channels of list 3 in Sports fill the drawer, and the recent row gives One a history
        // entry.
        SugarRecord.saveInTx(new Channel("One", "http://s/one.m3u8", null, "Sports", null, 3, 1),
                new Channel("Two", "http://s/two.mp3", "http://s/two.png", "Sports", null, 3, 2));
        new Recent("One", "http://s/one.m3u8", 1, "Sports", null, 3).save();
        Intent intent = new Intent().putExtra("url", "http://s/one.m3u8").putExtra("title", "One")
                .putExtra("logo", "http://s/one.png").putExtra("listID", 3).putExtra("category", "Sports");
        PlayerActivity first = openPlayer(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        first.findViewById(R.id.mediaRouteButton).performClick();
        idle();
        // Expects the HLS link with a fixed prefix in front and the HLS content type.
        assertEquals("https://crossorigin.me/http://s/one.m3u8", onDevice().getContentId());
        assertEquals("application/x-mpegURL", onDevice().getContentType());
        assertNear(6000, (int) device().getApproximateStreamPosition());
        ListView firstDrawer = (ListView) first.findViewById(R.id.left_drawer);
        // Picking the second row restarts on the device at 0; picking the first returns to One.
        firstDrawer.performItemClick(null, 1, 1);
        idle();
        assertNear(0, (int) device().getApproximateStreamPosition());
        firstDrawer.performItemClick(null, 0, 0);
        idle();

        Recent saved = Recent.first(Recent.class);
        // Gives the entry a duration so a resume prompt could apply; the reopened player must
        // still show none.
        saved.setDuration(60000);
        saved.save();
        ShadowDialog.reset();
        // Opened without extras, the player is expected to show the casting view and the same two
        // channels in its drawer.
        PlayerActivity reopened = openPlayer(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.chromecast).getVisibility());
        ListView drawer = (ListView) reopened.findViewById(R.id.left_drawer);
        assertEquals(2, drawer.getAdapter().getCount());
        drawer.performItemClick(null, 1, 1);
        idle();
        // Expects the mp3 link with an audio type, and the channel's title, logo, list and
        // category in the custom data.
        assertEquals("http://s/two.mp3", onDevice().getContentId());
        assertEquals("audio/mp3", onDevice().getContentType());
        JSONObject data = onDevice().getCustomData();
        assertEquals("Two", data.getString("title"));
        assertEquals("http://s/two.png", data.getString("logo"));
        assertEquals(3, data.getInt("listID"));
        assertEquals("Sports", data.getString("category"));
    }
}
