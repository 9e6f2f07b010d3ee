/*
 * Re-broadcasts the incoming "referrer" extra as the "url" extra of an "OPEN_PLAYLIST" broadcast
 * limited to this app's package. An intent without that extra, or with an empty one, produces no
 * broadcast.
 */
package me.targa.playlistvbeta.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class openListReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("referrer") &&
                !intent.getStringExtra("referrer").isEmpty()) {

            Intent newIntent = new Intent("OPEN_PLAYLIST", null);
            newIntent.setPackage(context.getPackageName());
            newIntent.putExtra("url", intent.getStringExtra("referrer"));
            context.sendBroadcast(newIntent);
        }
    }
}
