// Stand-in for the Cast framework (not served here): the members PlayerActivity calls, for one stand-in device.
// It hands the device's media events on to the post listener; the stand-in draws no remote controls,
// so the bound views keep what the layout gives them.
package com.google.android.gms.cast.framework.media.uicontroller;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Implements only RemoteMediaClient.Listener, not SessionManagerListener as the library's class
 * does.
 */
public class UIMediaController implements RemoteMediaClient.Listener {

    private RemoteMediaClient.Listener postListener;

    /**
     * Registered per activity in CastContext, replacing any earlier controller of that activity,
     * while the library's controller attaches to the current session's RemoteMediaClient.
     */
    public UIMediaController(Activity activity) {
        CastContext.getSharedInstance(activity).putMediaListener(activity, this);
    }

    public void setPostRemoteMediaClientListener(RemoteMediaClient.Listener listener) {
        postListener = listener;
    }

    @Override
    public void onStatusUpdated() {
        if (postListener != null) postListener.onStatusUpdated();
    }

    @Override
    public void onMetadataUpdated() {
        if (postListener != null) postListener.onMetadataUpdated();
    }

    @Override
    public void onQueueStatusUpdated() {
        if (postListener != null) postListener.onQueueStatusUpdated();
    }

    @Override
    public void onPreloadStatusUpdated() {
        if (postListener != null) postListener.onPreloadStatusUpdated();
    }

    @Override
    public void onSendingRemoteMediaRequest() {
        if (postListener != null) postListener.onSendingRemoteMediaRequest();
    }

    public void bindViewToSkipNext(View view, int invisibleState) {
    }

    public void bindViewToSkipPrev(View view, int invisibleState) {
    }

    public void bindImageViewToPlayPauseToggle(ImageView view, Drawable play, Drawable pause,
            Drawable stop, View loadingIndicator, boolean hideWhenIdle) {
    }

    public void bindViewToClosedCaption(View view) {
    }

    public void bindTextViewToStreamPosition(TextView view, boolean showPlaceholder) {
    }

    public void bindTextViewToStreamDuration(TextView view) {
    }

    public void bindSeekBar(SeekBar seekBar) {
    }

    public void bindImageViewToImageOfCurrentItem(ImageView view, int imageType, int placeholder) {
    }

    public void bindViewToLoadingIndicator(View view) {
    }
}
