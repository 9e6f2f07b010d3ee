// Stand-in for the Cast framework (not served here): the members PlayerActivity calls, for one stand-in device.
package com.google.android.gms.cast.framework.media;

import android.media.MediaPlayer;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;

/** The stand-in device's player: it keeps what load() sent and plays it through MediaPlayer. */
public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();
    }

    private final CastContext context;
    private final MediaPlayer player = new MediaPlayer();
    private MediaInfo mediaInfo;
    private boolean prepared;

    /**
     * Public here, while apps get the library's client from CastSession.getRemoteMediaClient.
     */
    public RemoteMediaClient(CastContext context) {
        this.context = context;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Returns nothing, unlike the library's PendingResult. The stream plays on this device's
     * MediaPlayer, not on a receiver, and a failed setDataSource is only printed.
     */
    public void load(MediaInfo info, final boolean autoPlay, final long position) {
        mediaInfo = info;
        prepared = false;
        for (Listener l : context.getMediaListeners()) l.onSendingRemoteMediaRequest();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.seekTo((int) position);
                if (autoPlay) mp.start();
                for (Listener l : context.getMediaListeners()) l.onStatusUpdated();
            }
        });
        try {
            player.reset();
            player.setDataSource(info.getContentId());
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getApproximateStreamPosition() {
        checkMainThread();
        return prepared ? player.getCurrentPosition() : 0;
    }

    public long getStreamDuration() {
        checkMainThread();
        return prepared ? player.getDuration() : 0;
    }

    /** Like the framework's client, its status is read on the main thread only. */
    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }

    /** The session ended: the device stops playing. */
    public void stop() {
        prepared = false;
        player.reset();
    }
}
