/*
 * Wraps one static AsyncHttpClient so every request shares its settings; get returns at once and
 * the handler receives the response later.
 */
package me.targa.playlistvbeta.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/** One shared HTTP client for the app's API calls. */
public class ApiClient {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, AsyncHttpResponseHandler handler) {
        client.get(url, handler);
    }
}
