// Stand-in for the Cast framework (not served here): the members PlayerActivity calls, for one stand-in device.
package com.google.android.gms.cast.framework;

/**
 * Empty here, while the library's Session declares isConnected, isConnecting and more.
 */
public abstract class Session {
}
