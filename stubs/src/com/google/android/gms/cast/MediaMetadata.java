// Stand-in for the Cast framework (not served here): the members PlayerActivity calls, for one stand-in device.
// The stand-in device shows no metadata, so nothing here is kept.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

public class MediaMetadata {

    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    public MediaMetadata(int mediaType) {
    }

    /**
     * The library stores the value for getString.
     */
    public void putString(String key, String value) {
    }

    public void addImage(WebImage image) {
    }
}
