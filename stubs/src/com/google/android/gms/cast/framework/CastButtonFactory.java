// Stand-in for the Cast framework (not served here): the members PlayerActivity calls, for one stand-in device.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

public class CastButtonFactory {

    public static void setUpMediaRouteButton(final Context context, MediaRouteButton button) {
        // Clicks toggle the session at once, and no route-chooser dialog opens.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CastContext.getSharedInstance(context).getSessionManager().toggle();
            }
        });
    }
}
