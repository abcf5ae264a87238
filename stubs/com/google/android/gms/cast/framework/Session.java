/*
 * Stand-in: the Cast framework's Session, compiled over the served class (see CastContext): a
 * session's category, id and connection.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public abstract class Session {

    private final String category;
    private String sessionId;
    private boolean connected;

    protected Session(Context context, String category, String sessionId) {
        this.category = category;
        this.sessionId = sessionId;
    }

    public final String getCategory() {
        return category;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public boolean isConnected() {
        return connected;
    }

    void setConnected(String sessionId, boolean connected) {
        this.sessionId = sessionId;
        this.connected = connected;
    }
}
