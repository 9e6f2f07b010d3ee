// Stand-in for the Cast framework (not served here): the members PlayerActivity calls, for one stand-in device.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One per application. The app is visible while one of its activities is started; the stand-in
 * device is reported available (NOT_CONNECTED) once the app first comes to the foreground.
 */
public class CastContext {

    private static CastContext shared;

    private final Context app;
    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> stateListeners = new ArrayList<>();
    private final List<AppVisibilityListener> visibilityListeners = new ArrayList<>();
    private final Map<Activity, RemoteMediaClient.Listener> mediaListeners = new LinkedHashMap<>();
    private int castState = CastState.NO_DEVICES_AVAILABLE;
    private int startedActivities;

    private CastContext(Context app) {
        this.app = app;
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ > 0) return;
                for (AppVisibilityListener l : new ArrayList<>(visibilityListeners)) l.onAppEnteredForeground();
                if (castState == CastState.NO_DEVICES_AVAILABLE) setCastState(CastState.NOT_CONNECTED);
            }

            public void onActivityStopped(Activity activity) {
                if (--startedActivities > 0) return;
                for (AppVisibilityListener l : new ArrayList<>(visibilityListeners)) l.onAppEnteredBackground();
            }

            public void onActivityDestroyed(Activity activity) {
                mediaListeners.remove(activity);
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }
        });
    }

    public static CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new instance replaces the old one whenever the application context changes, while the
        // library keeps one per process. No OptionsProvider is read from the manifest, which the
        // library requires, and no main-thread check is made.
        if (shared == null || shared.app != app) shared = new CastContext(app);
        return shared;
    }

    /** Before Ice Cream Sandwich only; the stand-in follows the activities itself. */
    public void registerLifecycleCallbacksBeforeIceCreamSandwich(FragmentActivity activity, Bundle state) {
    }

    public void addAppVisibilityListener(AppVisibilityListener listener) {
        visibilityListeners.add(listener);
    }

    public void removeAppVisibilityListener(AppVisibilityListener listener) {
        visibilityListeners.remove(listener);
    }

    /** A listener hears of later changes only; getCastState gives the state now. */
    public void addCastStateListener(CastStateListener listener) {
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public int getCastState() {
        return castState;
    }

    public void removeCastStateListener(CastStateListener listener) {
        stateListeners.remove(listener);
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** Stand-in plumbing: the media events of the device reach each activity's UIMediaController. */
    public void putMediaListener(Activity activity, RemoteMediaClient.Listener listener) {
        mediaListeners.put(activity, listener);
    }

    public List<RemoteMediaClient.Listener> getMediaListeners() {
        return new ArrayList<>(mediaListeners.values());
    }

    void setCastState(int state) {
        castState = state;
        for (CastStateListener l : new ArrayList<>(stateListeners)) l.onCastStateChanged(state);
    }
}
