/*
 * Tests the history screen: one row per name with the newest first, tap to play, long press to
 * play or delete, clearing from the menu, and the install-referrer broadcast.
 */
package me.targa.playlistvbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import me.targa.playlistvbeta.activity.MainActivity;
import me.targa.playlistvbeta.activity.PlayerActivity;
import me.targa.playlistvbeta.model.Recent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class HistoryTest extends AppTest {

    private MainActivity history() {
        // Two rows share the name Alpha; its later datetime, 3, should put Alpha first, with two
        // names listed in all.
        new Recent("Beta", "http://s/b.m3u8", 1, "Film", null, 1).save();
        new Recent("Alpha", "http://s/a.m3u8", 2, "News", "http://s/a.png", 2).save();
        new Recent("Alpha", "http://s/a.m3u8", 3, "News", "http://s/a.png", 2).save();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView list(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.list);
    }

    /**
     * Drains the looper so the confirmation dialog exists, presses its positive button, then
     * drains again so the deletion shows.
     */
    private static void yes() {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsRecentsByNameNewestFirstAndTapPlays() {
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no rows only the empty view shows.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.list_empty).getVisibility());

        MainActivity activity = history();
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.list_empty).getVisibility());
        // Row 0 is Alpha, the newest, so the started intent carries Alpha's extras.
        list.getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://s/a.m3u8", play.getStringExtra("url"));
        assertEquals("Alpha", play.getStringExtra("title"));
        assertEquals("http://s/a.png", play.getStringExtra("logo"));
        assertEquals(2, play.getIntExtra("listID", 0));
        assertEquals("News", play.getStringExtra("category"));
    }

    @Test
    public void longPressDeletesThatNameAfterAsking() {
        MainActivity activity = history();
        RecyclerView list = list(activity);
        // Option 1 on Alpha leads to the confirmation; yes removes both Alpha rows, leaving Beta
        // alone in the database and in the adapter.
        list.getChildAt(0).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        yes();
        List<Recent> left = Recent.listAll(Recent.class);
        assertEquals(1, left.size());
        assertEquals("Beta", left.get(0).getName());
        assertEquals(1, list.getAdapter().getItemCount());

        // Option 0 on the remaining row plays Beta.
        list.getChildAt(0).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("http://s/b.m3u8", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void clearEmptiesHistoryAfterAsking() {
        MainActivity activity = history();
        // The clear item asks first; yes removes every Recent and brings the empty view back.
        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        yes();
        assertEquals(0, Recent.count(Recent.class));
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty).getVisibility());
    }

    private static List<Intent> referrer(String referrer) {
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // Sends the install-referrer broadcast with the given referrer and collects every
        // broadcast the app sends in reply.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void installReferrerIsForwardedToThisPackage() {
        List<Intent> sent = referrer("http://s/list.m3u");
        // The referrer link is passed on as two broadcasts limited to the app's own package: one
        // to add the playlist, one to open it.
        Intent add = sent.stream().filter(i -> "ADD_PLAYLIST".equals(i.getAction())).findFirst().get();
        assertEquals("me.targa.playlistvbeta", add.getPackage());
        assertEquals("http://s/list.m3u", add.getStringExtra("url"));
        Intent open = sent.stream().filter(i -> "OPEN_PLAYLIST".equals(i.getAction())).findFirst().get();
        assertEquals("me.targa.playlistvbeta", open.getPackage());
        assertEquals("http://s/list.m3u", open.getStringExtra("url"));

        // An empty referrer must not lead to an open request.
        assertFalse(referrer("").stream().anyMatch(i -> "OPEN_PLAYLIST".equals(i.getAction())));
    }
}
