/*
 * Tests the player screen with fake media and the local server: how each kind of link becomes the
 * shown link and title, how the drawer pages and filters a playlist's channels, when progress is
 * saved to history, the resume prompt, the offline report mail, video pages, and the window flags.
 */
package me.targa.playlistvbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.orm.SugarRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.targa.playlistvbeta.activity.PlayerActivity;
import me.targa.playlistvbeta.model.Channel;
import me.targa.playlistvbeta.model.Playlist;
import me.targa.playlistvbeta.model.Recent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlayerActivityTest extends AppTest {

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private static Intent channel(String url, String category, String subcategory) {
        // Every channel intent uses the title "Sport &amp; Co", shown decoded as "Sport & Co", and
        // list 1.
        return new Intent().putExtra("url", url).putExtra("title", "Sport &amp; Co").putExtra("logo", "http://l/a.png")
                .putExtra("listID", 1).putExtra("category", category).putExtra("subcategory", subcategory);
    }

    /**
     * 130 channels of list 1 in Sports, 10 under Football and 120 under Tennis, plus Dead with the
     * link "-", a News channel, and a Football channel of list 2.
     */
    private static void channels() {
        List<Channel> rows = new ArrayList<>();
        for (int i = 0; i < 130; i++) {
            rows.add(new Channel("Ch" + i, "http://s/ch" + i + ".m3u8", null, "Sports", i < 10 ? "Football" : "Tennis", 1, i));
        }
        rows.add(new Channel("Dead", "-", null, "Sports", "Football", 1, 200));
        rows.add(new Channel("News", "http://s/news.m3u8", null, "News", null, 1, 201));
        rows.add(new Channel("Elsewhere", "http://s/else.m3u8", null, "Sports", "Football", 2, 202));
        SugarRecord.saveInTx(rows);
    }

    private static ListView drawer(PlayerActivity activity) {
        return (ListView) activity.findViewById(R.id.left_drawer);
    }

    @Test
    public void playsHttpLinkUnderItsFileName() {
        PlayerActivity activity = openPlayer(view("http://127.0.0.1/streams/news.mp4"));
        assertEquals("http://127.0.0.1/streams/news.mp4", shown(activity, "link"));
        // Without a title the last path segment of the link is shown.
        assertEquals("news.mp4", shown(activity, "title"));
    }

    @Test
    public void playsDecodedPltvLink() {
        // A pltv link carries the real link in Base64 after the scheme.
        String encoded = Base64.encodeToString("http://127.0.0.1/tv/one.m3u8".getBytes(), Base64.NO_WRAP);
        PlayerActivity activity = openPlayer(view("pltv://" + encoded));
        assertEquals("http://127.0.0.1/tv/one.m3u8", shown(activity, "link"));
        assertEquals("one.m3u8", shown(activity, "title"));
    }

    @Test
    public void liveLinkPlaysFirstStringLinkOfSuccessOnly() throws Exception {
        // A live link is fetched over HTTP and answers JSON; on Success the first of Links and the
        // ChannelName are shown.
        pages.put("/ok", "{\"Result\":\"Success\",\"Links\":[\"http://s/live.m3u8\",\"http://s/b.m3u8\"],\"ChannelName\":\"Live One\"}");
        final PlayerActivity activity = openPlayer(view("live://" + base + "/ok"));
        waitFor(() -> !shown(activity, "link").isEmpty());
        assertEquals("http://s/live.m3u8", shown(activity, "link"));
        assertEquals("Live One", shown(activity, "title"));

        pages.put("/fail", "{\"Result\":\"Error\",\"Links\":[\"http://s/x.m3u8\"],\"ChannelName\":\"X\"}");
        pages.put("/empty", "{\"Result\":\"Success\",\"Links\":[],\"ChannelName\":\"X\"}");
        pages.put("/bad", "not json");
        // An Error result, an empty Links array and text that isn't JSON all leave the link empty;
        // the loop gives each request about 300 ms.
        for (String path : new String[] {"/fail", "/empty", "/bad"}) {
            PlayerActivity other = openPlayer(view("live://" + base + path));
            for (int i = 0; i < 30; i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals(path, "", shown(other, "link"));
        }
    }

    @Test
    public void channelOfPlaylistPlaysAndDrawerPagesItsCategory() {
        channels();
        PlayerActivity activity = openPlayer(channel("http://s/ch0.m3u8", "Sports", null));
        assertEquals("http://s/ch0.m3u8", shown(activity, "link"));
        assertEquals("Sport & Co", shown(activity, "title"));
        ListView list = drawer(activity);
        // The drawer opens with one page of 60 rows.
        assertEquals(60, list.getAdapter().getCount());
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // The first call only records the 60 rows: 0 + 10 + 5 is short of 60, so no page is asked
        // for.
        scroll.onScroll(list, 0, 10, 60);
        assertEquals(60, list.getAdapter().getCount());
        // Near the end, page 1 brings the count to 120.
        scroll.onScroll(list, 50, 10, 60);
        assertEquals(120, list.getAdapter().getCount());
        // Page 2 adds the last 10 Sports channels of list 1, giving 130; Dead with its "-" link
        // isn't among them.
        scroll.onScroll(list, 110, 10, 120);
        assertEquals(130, list.getAdapter().getCount());
        // A further scroll asks for page 3, which adds nothing.
        scroll.onScroll(list, 120, 10, 130);
        assertEquals(130, list.getAdapter().getCount());

    }

    @Test
    public void drawerFiltersBySubcategoryAndAllChannels() {
        channels();
        // The Football filter gives the ten Football channels of list 1, leaving out Dead and the
        // list 2 one.
        assertEquals(10, drawer(openPlayer(channel("http://s/ch0.m3u8", "Sports", "Football"))).getAdapter().getCount());
        // "All channels" as subcategory drops that filter, so the whole category pages as before.
        ListView all = drawer(openPlayer(channel("http://s/ch0.m3u8", "Sports", "All channels")));
        assertEquals(60, all.getAdapter().getCount());
        // "All channels" as category lists all of list 1; after two more pages the row at index
        // 130 is the News channel.
        ListView top = drawer(openPlayer(channel("http://s/ch0.m3u8", "All channels", null)));
        AbsListView.OnScrollListener scroll = shadowOf(top).getOnScrollListener();
        scroll.onScroll(top, 50, 10, 60);
        scroll.onScroll(top, 110, 10, 120);
        assertEquals(131, top.getAdapter().getCount());
        assertEquals("News", ((Channel) top.getAdapter().getItem(130)).getName());
    }

    @Test
    public void drawerClickSwitchesChannelSavingOnlyRenderedOne() {
        channels();
        // An empty link and a magnet link are added to News in list 1.
        SugarRecord.saveInTx(new Channel("Empty", "", null, "News", null, 1, 300),
                new Channel("Torrent", "magnet:?xt=1", null, "News", null, 1, 301));
        PlayerActivity activity = openPlayer(channel("http://s/news.m3u8", "News", null));
        ListView list = drawer(activity);
        // Clicks on the three News rows, among them the empty and magnet links, keep the current
        // link and save no history.
        for (int i = 0; i < 3; i++) {
            list.performItemClick(null, i, i);
            assertEquals("http://s/news.m3u8", shown(activity, "link"));
        }
        assertEquals(0, Recent.count(Recent.class));

        SugarRecord.save(new Channel("Extra", "http://s/extra.m3u8", null, "News", null, 1, 302));
        activity = openPlayer(channel("http://s/ch0.m3u8", "Sports", "Football"));
        list = drawer(activity);
        // Switching away from Ch0, which rendered while the player opened, saves it under the
        // title it was opened with.
        list.performItemClick(null, 1, 1);
        assertEquals("http://s/ch1.m3u8", shown(activity, "link"));
        assertEquals("Ch1", shown(activity, "title"));
        assertEquals("Sport & Co", Recent.first(Recent.class).getName());
        // Ch1 was left before the looper ran, so it never rendered and isn't saved: one row only.
        list.performItemClick(null, 2, 2);
        assertEquals("http://s/ch2.m3u8", shown(activity, "link"));
        assertEquals(1, Recent.count(Recent.class));

        // The existing Ch3 row should be updated in place to about 2000 ms, and Ch4 gets its own
        // row at about 3000 ms.
        new Recent("Ch3", "http://s/ch3.m3u8", 1, "Sports", null, 1).save();
        activity = openPlayer(channel("http://s/ch3.m3u8", "Sports", "Football"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        drawer(activity).performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertNear(2000, Recent.find(Recent.class, "url = ?", "http://s/ch3.m3u8").get(0).getCurrentTime());
        assertNear(3000, Recent.find(Recent.class, "url = ?", "http://s/ch4.m3u8").get(0).getCurrentTime());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void resumePromptSeeksOnYesAndStartsOverOnNo() {
        Recent saved = new Recent("Movie", "http://s/movie.mp4", 1, null, null, 1);
        saved.setDuration(60000);
        saved.setCurrentTime(30000);
        saved.save();
        // A saved position of 30000 of 60000 ms holds playback back, with an empty link, until the
        // prompt is answered.
        PlayerActivity activity = openPlayer(channel("http://s/movie.mp4", null, null));
        assertEquals("", shown(activity, "link"));
        // Yes seeks to the saved 30000 ms, so back saves about that.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://s/movie.mp4", shown(activity, "link"));
        activity.onBackPressed();
        assertNear(30000, Recent.findById(Recent.class, saved.getId()).getCurrentTime());

        activity = openPlayer(channel("http://s/movie.mp4", null, null));
        // No starts over, and back right away saves about 0.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        activity.onBackPressed();
        assertNear(0, Recent.findById(Recent.class, saved.getId()).getCurrentTime());

        // An entry with duration 0 plays at once; the latest dialog stays the old one, so no
        // prompt was shown.
        AlertDialog last = dialog();
        Recent unplayed = new Recent("Clip", "http://s/clip.mp4", 2, null, null, 1);
        unplayed.save();
        activity = openPlayer(channel("http://s/clip.mp4", null, null));
        assertEquals("http://s/clip.mp4", shown(activity, "link"));
        assertTrue(last == dialog());
    }

    @Test
    public void backSavesProgressOnceRenderingStarted() {
        // With -1 in place of the preparation delay the media never starts rendering, and backing
        // out must save nothing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
        openPlayer(view("http://s/stalled.mp4")).onBackPressed();
        assertEquals(0, Recent.count(Recent.class));
        // Restores the default media for the rest of the test.
        setUpMedia();

        PlayerActivity activity = openPlayer(view("http://s/a.mp4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 s back saves a new row named after the file, at about 5000 of 60000 ms.
        activity.onBackPressed();
        Recent recent = Recent.first(Recent.class);
        assertEquals("a.mp4", recent.getName());
        assertNear(5000, recent.getCurrentTime());
        assertEquals(60000, recent.getDuration());

        // With two rows for b.mp4, only the newer one, datetime 20, gets the progress; the older
        // stays at 0 and no row is added.
        Recent older = new Recent("Older", "http://s/b.mp4", 10, null, null, 1);
        older.save();
        Recent newer = new Recent("Newer", "http://s/b.mp4", 20, null, null, 1);
        newer.save();
        activity = openPlayer(channel("http://s/b.mp4", null, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertEquals(3, Recent.count(Recent.class));
        assertNear(3000, Recent.findById(Recent.class, newer.getId()).getCurrentTime());
        assertEquals(0, Recent.findById(Recent.class, older.getId()).getCurrentTime());
    }

    @Test
    public void reportIsOfferedOnlyForValidEmailAndMailsIt() {
        // Playlist ids follow save order here, so list 1 has the valid address and list 2 the
        // invalid one.
        new Playlist("lists@example.com").save();
        new Playlist("not-an-email").save();
        PlayerActivity activity = openPlayer(channel("http://s/ch1.m3u8", "Sports", "Football"));
        View report = view(activity, "report");
        assertEquals(View.VISIBLE, report.getVisibility());
        // The report opens a mailto intent whose subject holds the encoded title and whose body
        // lists category, subcategory, channel and link.
        report.performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri uri = mail.getData();
        assertEquals("mailto", uri.getScheme());
        assertTrue(uri.toString().startsWith("mailto:lists@example.com?subject=PlaylisTV Report: Sport%20%26%20Co&body="));
        assertTrue(Uri.decode(uri.toString()).endsWith("Category: Sports\nSubCategory: Football\nChannel: Sport & Co"
                + "\nURL: http://s/ch1.m3u8\n\nIS OFFLINE! Please update this channel."));

        Intent other = channel("http://s/ch1.m3u8", "Sports", null).putExtra("listID", 2);
        // List 2's address isn't valid, so the report button stays hidden.
        assertEquals(View.GONE, view(openPlayer(other), "report").getVisibility());
    }

    @Test
    public void videoPageIsResolvedToItsStream() throws Exception {
        // The player must fetch the watch page and play the stream from its fmt_stream_map instead
        // of the page link.
        pages.put("/watch?v=abc", "<html>\n<script>var cfg = {\"fmt_stream_map\": \"aa\\u0058Y|bbZW|cc12\"};</script>\n");
        final PlayerActivity activity = openPlayer(view("http://" + base + "/watch?v=abc"));
        waitFor(() -> !shown(activity, "link").isEmpty());
        assertEquals("bbXY", shown(activity, "link"));
    }

    @Test
    public void failedPageFetchOrParseFallsBackToTheLink() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread, so a crash on the HTTP thread fails the test
        // instead of passing unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        pages.put("/watch?v=plain", "<html>no stream here</html>\n");
        // One page is missing and one has no stream map; both must fall back to playing the link
        // itself.
        for (String page : new String[] {"/watch?v=missing", "/watch?v=plain"}) {
            final String link = "http://" + base + page;
            final PlayerActivity activity = openPlayer(view(link));
            waitFor(() -> !shown(activity, "link").isEmpty());
            assertEquals(link, shown(activity, "link"));
        }
        // Gives late callbacks time to throw before the original handler is put back.
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(host);
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void fullscreenImmersiveAndLifecycleReachThePlayer() {
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, view("http://s/a.mp4")).setup();
        idle();
        PlayerActivity activity = controller.get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Run twice to check that a repeated focus gain keeps the immersive flags.
        for (int i = 0; i < 2; i++) {
            activity.onWindowFocusChanged(true);
            assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        }
        // The 5 s spent paused don't count; after resuming, 2 s more give a saved position near
        // 2000 ms.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertNear(2000, Recent.first(Recent.class).getCurrentTime());
        controller.pause().stop().destroy();
    }
}
