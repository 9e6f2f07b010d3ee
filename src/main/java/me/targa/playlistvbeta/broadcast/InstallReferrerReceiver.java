/*
 * Forwards the incoming intent's "referrer" extra, unchecked and possibly null, as the "url" extra
 * of an "ADD_PLAYLIST" broadcast sent only within this app.
 */
package me.targa.playlistvbeta.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent newIntent = new Intent("ADD_PLAYLIST", null);
        // Setting the package limits delivery to receivers in this app.
        newIntent.setPackage(context.getPackageName());
        newIntent.putExtra("url", intent.getStringExtra("referrer"));
        context.sendBroadcast(newIntent);
    }
}
