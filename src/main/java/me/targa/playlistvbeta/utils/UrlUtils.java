/*
 * Small link helpers: a blank check, the intent that starts the player on a history entry, logo
 * sizing, and the test for links whose page must be fetched first.
 */
package me.targa.playlistvbeta.utils;

import android.content.Context;
import android.content.Intent;

import me.targa.playlistvbeta.activity.PlayerActivity;
import me.targa.playlistvbeta.model.Recent;

public class UrlUtils {

    public static boolean isEmpty(String text) {
        // Whitespace-only text such as "  " counts as empty, as does null.
        return text == null || text.trim().isEmpty();
    }

    /** Opens the player on a history entry, with the extras PlayerActivity reads. */
    public static void openRecent(Context context, Recent recent) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("url", recent.getUrl());
        intent.putExtra("title", recent.getName());
        intent.putExtra("logo", recent.getLogo());
        intent.putExtra("listID", recent.getListID());
        intent.putExtra("category", recent.getCategory());
        context.startActivity(intent);
    }

    /** Asks for the logo at the given width, e.g. ("a.png", "500", "&t=fit") gives "a.png?w=500&t=fit". */
    public static String buildLogoUrl(String logo, String width, String extra) {
        // If the logo already has a query the width is appended with "&": ("a.png?id=7", "100",
        // "") gives "a.png?id=7&w=100".
        return logo + (logo.contains("?") ? "&" : "?") + "w=" + width + extra;
    }

    /** Video pages (a watch?v= or youtu.be/ link) hold their stream in the page and must be fetched first. */
    public static boolean needsResolving(String url) {
        // Plain substring tests, so any link containing either piece matches, whatever its host.
        return url.contains("/watch?v=") || url.contains("youtu.be/");
    }
}
