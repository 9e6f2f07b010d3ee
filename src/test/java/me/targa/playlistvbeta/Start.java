/*
 * Builds and sets up MainActivity through Robolectric, reads the rows its list has laid out, then
 * opens PlayerActivity on the link property only when one is given. An AssertionError from waitFor
 * is caught so that the player's title and link still print when no link ever shows.
 */
package me.targa.playlistvbeta;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import me.targa.playlistvbeta.activity.MainActivity;
import me.targa.playlistvbeta.activity.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app under Robolectric and prints what its screens show: the history (the launcher), and,
 * given -Dlink=..., the player opened on that link by a VIEW intent. Run by the README's start command.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        System.out.println("History:");
        // getChildCount counts only the row views attached to the RecyclerView, so rows outside
        // its layout are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
        if (list.getChildCount() == 0) {
            System.out.println("  " + ((TextView) main.findViewById(R.id.list_empty)).getText());
        }
        // Without -Dlink the run ends after the history.
        String link = System.getProperty("link");
        if (link != null) {
            final PlayerActivity player = openPlayer(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            try {
                waitFor(() -> !shown(player, "link").isEmpty());
            } catch (AssertionError nothingPlays) {
                // The link gave no stream: the player shows none.
            }
            System.out.println("Player:\n  title: " + shown(player, "title") + "\n  link handed to the player: "
                    + shown(player, "link"));
        }
    }
}
