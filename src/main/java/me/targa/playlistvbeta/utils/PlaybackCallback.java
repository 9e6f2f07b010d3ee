/*
 * Lets code that resolves a link hand back either a playable URL or an error text.
 */
package me.targa.playlistvbeta.utils;

/** Receives the outcome of resolving a link: the stream to play, or why there is none. */
public interface PlaybackCallback {

    void onStreamLoaded(String url);

    void onStreamError(String error);
}
