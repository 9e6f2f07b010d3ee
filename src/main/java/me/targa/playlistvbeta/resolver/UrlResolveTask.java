package me.targa.playlistvbeta.resolver;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import me.targa.playlistvbeta.activity.PlayerActivity;
import me.targa.playlistvbeta.utils.PlaybackCallback;

/**
 * Fetches a page off the main thread and extracts one stream-map entry. The result or failure goes
 * to the activity's PlaybackCallback.
 */
public class UrlResolveTask extends AsyncTask<String, Void, String> {

    private final PlaybackCallback callback;
    Exception error;
    private ProgressDialog progressDialog;

    public UrlResolveTask(PlayerActivity activity) {

        callback = activity;
        progressDialog = new ProgressDialog(activity);
        // Touching outside the dialog does not dismiss it while the URL is resolving.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected String doInBackground(String... urls) {

        return resolve(urls);
    }

    @Override
    protected void onPostExecute(String result) {

        deliverResult(result);
    }

    /**
     * Only urls[0] is used, and an empty array throws. An IOException, or a page whose stream map
     * can't be parsed, is kept in error and null is returned.
     */
    protected String resolve(String... urls) {

        String manifestUrl = null;

        try {

            manifestUrl = fetchPage(urls[0]);
        } catch (IOException | IndexOutOfBoundsException | NumberFormatException e) {
            error = e;
        }

        return manifestUrl;
    }

    @Override
    protected void onPreExecute() {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage("Resolving URL, please wait.");
        progressDialog.show();
    }

    protected void deliverResult(String streamMap) {

        // A null result comes from a failed fetch or parse and goes to onStreamError with its message.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (!isCancelled()) {
            if (streamMap != null) {
                callback.onStreamLoaded(streamMap);
            } else {
                callback.onStreamError(error.getMessage());
            }
        }
    }

    @Override
    protected void onCancelled() {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Falls back to an empty message when no exception was recorded.
        if (error != null) {
            callback.onStreamError(error.getMessage());
        } else {
            callback.onStreamError("");
        }
    }

    private String fetchPage(String pageUrl) throws IOException {

        InputStream is = null;
        try {

            URL url = new URL(pageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Read timeout is 10 s, connect timeout 15 s.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);

            connection.connect();
            is = connection.getInputStream();

            return extractStreamMap(is);
        } finally {
            // The stream is closed even when parsing throws.
            if (is != null) {
                is.close();
            }
        }
    }

    // Keeps only the first line that mentions fmt_stream_map and returns its second entry
    private String extractStreamMap(InputStream is)
            throws IOException {

        String streamMap = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        String line;
        StringBuilder stringBuilder = new StringBuilder();

        // Stops at the first matching line. If no line matches, the builder stays empty.
        while ((line = reader.readLine()) != null) {
            if (line.contains("fmt_stream_map")) {
                stringBuilder.append(line + "\n");
                break;
            }
        }

        reader.close();
        String parsedStreamMap = stringBuilder.toString();
        // The line needs at least one '|', or index 1 does not exist and this throws; resolve reports it.
        streamMap = decodeStreamEntries(parsedStreamMap)[1];
        return streamMap;
    }

    // Replaces unicode escape sequences, splits on '|' and moves the last two
    // characters of each entry onto the start of the following entry's tail
    private String[] decodeStreamEntries(String result) {

        String parsedResult = result;

        int intStartUrl = parsedResult.indexOf("\\u");

        while (intStartUrl > -1 && intStartUrl <= parsedResult.length() - 6) {

            int intCurrentPositionStartUrl = intStartUrl + 2;

            String strNumber = parsedResult.substring(intCurrentPositionStartUrl,
                    intCurrentPositionStartUrl + 4);
            char character = (char) Integer.parseInt(strNumber, 16);

            parsedResult = parsedResult.substring(0, intStartUrl) + character
                    + parsedResult.substring(intCurrentPositionStartUrl + 4);

            intStartUrl = parsedResult.indexOf("\\u");

        }

        String[] strmap = parsedResult.split("\\|");

        // The loop runs backwards so that strmap[index - 1] still holds its unmodified value when
        // it is read. With "aaXY","bbZW","cc12", the result is "aaXY","bbXY","cc,ZW". Any entry
        // shorter than two characters throws.
        for (int index = strmap.length - 1; index > -1; index--) {

            String quality = strmap[index];

            if (index > 0) {
                String quality2 = strmap[index - 1].substring(strmap[index - 1].length() - 2);
                String formated = quality.substring(0, quality.length() - 2);

                // Only the last entry gets a comma before the borrowed suffix.
                if (index == strmap.length - 1) {
                    formated = formated + ",";
                }
                quality = formated + quality2;
            }

            strmap[index] = quality;

        }

        return strmap;
    }
}
