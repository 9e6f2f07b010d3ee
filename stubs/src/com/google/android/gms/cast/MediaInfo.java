// Stand-in for the Cast framework (not served here): the members PlayerActivity calls, for one stand-in device.
package com.google.android.gms.cast;

import org.json.JSONObject;

/** What is sent to the device: the stream's address and type, and the sender's custom data. */
public class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private String contentType;
    private JSONObject customData;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public static class Builder {

        private final MediaInfo info;

        /**
         * Any contentId passes here, even an empty one, while the library's builder throws
         * IllegalArgumentException.
         */
        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        /** The stand-in device plays every stream the same way. */
        public Builder setStreamType(int streamType) {
            // The library's builder keeps the type for getStreamType.
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        /** The stand-in device shows no metadata. */
        public Builder setMetadata(MediaMetadata metadata) {
            // The library keeps this for getMetadata.
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            info.customData = customData;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
