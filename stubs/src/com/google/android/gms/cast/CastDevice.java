// Stand-in for the Cast framework (not served here): the members PlayerActivity calls, for one stand-in device.
package com.google.android.gms.cast;

public class CastDevice {

    private final String friendlyName;

    /**
     * Public here, while apps get the library's CastDevice from the framework.
     */
    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
