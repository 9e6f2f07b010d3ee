// Stand-in for the Cast framework (not served here): the members PlayerActivity calls, for one stand-in device.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** A session with the one stand-in device. */
public class CastSession extends Session {

    /**
     * This is always the same fixed device, while the library gives the device the user picked.
     */
    private final CastDevice device = new CastDevice("Living Room TV");
    private final RemoteMediaClient client;
    private boolean connecting = true;
    private boolean connected;

    CastSession(CastContext context) {
        client = new RemoteMediaClient(context);
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }

    public CastDevice getCastDevice() {
        return device;
    }

    void connect() {
        connecting = false;
        connected = true;
    }

    void end() {
        connected = false;
        client.stop();
    }
}
