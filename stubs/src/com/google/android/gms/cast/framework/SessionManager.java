// Stand-in for the Cast framework (not served here): the members PlayerActivity calls, for one stand-in device.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    private final CastContext context;
    private final List<SessionManagerListener> listeners = new ArrayList<>();
    private CastSession current;

    SessionManager(CastContext context) {
        this.context = context;
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    public void addSessionManagerListener(SessionManagerListener listener, Class<? extends Session> type) {
        // The type is ignored here, while the library filters callbacks by it.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener listener, Class<? extends Session> type) {
        listeners.remove(listener);
    }

    /** A route button click: connects to the device, or ends the session while connected. */
    void toggle() {
        // Every callback fires synchronously here, while the library's arrive later, as the device
        // answers.
        CastSession session = current;
        if (session != null && session.isConnected()) {
            for (SessionManagerListener l : new ArrayList<>(listeners)) l.onSessionEnding(session);
            session.end();
            current = null;
            for (SessionManagerListener l : new ArrayList<>(listeners)) l.onSessionEnded(session, 0);
            context.setCastState(CastState.NOT_CONNECTED);
        } else {
            session = new CastSession(context);
            current = session;
            context.setCastState(CastState.CONNECTING);
            for (SessionManagerListener l : new ArrayList<>(listeners)) l.onSessionStarting(session);
            session.connect();
            for (SessionManagerListener l : new ArrayList<>(listeners)) l.onSessionStarted(session, "1");
            context.setCastState(CastState.CONNECTED);
        }
    }
}
