// Stand-in for the Cast framework (not served here): the members PlayerActivity calls, for one stand-in device.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {

    /**
     * The URL is dropped, while the library's WebImage keeps it for getUrl.
     */
    public WebImage(Uri url) {
    }
}
