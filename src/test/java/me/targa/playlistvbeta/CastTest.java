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

    private static MediaInfo onDevice() {
        return CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager()
                .getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
    }

    @Test
    public void connectingCastsTheStreamAndDisconnectingResumesLocally() throws Exception {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://s/film.mp4"))).create();
        PlayerActivity activity = controller.get();
        View button = activity.findViewById(R.id.mediaRouteButton);
        assertEquals(View.GONE, button.getVisibility());
        controller.start().resume().visible();
        idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mediaRouteButton2).getVisibility());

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

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(1500);
        activity.onBackPressed();
        assertNear(10000, Recent.first(Recent.class).getCurrentTime());

        button.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player).getVisibility());
        activity.onBackPressed();
        assertNear(8000, Recent.last(Recent.class).getCurrentTime());
    }

    @Test
    public void reopeningWhileCastingRestoresFromTheDevice() throws Exception {
        SugarRecord.saveInTx(new Channel("One", "http://s/one.m3u8", null, "Sports", null, 3, 1),
                new Channel("Two", "http://s/two.mp3", "http://s/two.png", "Sports", null, 3, 2));
        new Recent("One", "http://s/one.m3u8", 1, "Sports", null, 3).save();
        Intent intent = new Intent().putExtra("url", "http://s/one.m3u8").putExtra("title", "One")
                .putExtra("logo", "http://s/one.png").putExtra("listID", 3).putExtra("category", "Sports");
        PlayerActivity first = openPlayer(intent);
        first.findViewById(R.id.mediaRouteButton).performClick();
        idle();
        assertEquals("https://crossorigin.me/http://s/one.m3u8", onDevice().getContentId());
        assertEquals("application/x-mpegURL", onDevice().getContentType());

        Recent saved = Recent.first(Recent.class);
        saved.setDuration(60000);
        saved.save();
        ShadowDialog.reset();
        PlayerActivity reopened = openPlayer(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.chromecast).getVisibility());
        ListView drawer = (ListView) reopened.findViewById(R.id.left_drawer);
        assertEquals(2, drawer.getAdapter().getCount());
        drawer.performItemClick(null, 1, 1);
        idle();
        assertEquals("http://s/two.mp3", onDevice().getContentId());
        assertEquals("audio/mp3", onDevice().getContentType());
        JSONObject data = onDevice().getCustomData();
        assertEquals("Two", data.getString("title"));
        assertEquals("http://s/two.png", data.getString("logo"));
        assertEquals(3, data.getInt("listID"));
        assertEquals("Sports", data.getString("category"));
    }
}
