/*
 * Stand-in for Twitter Kit (Fabric-era, com.twitter.sdk.android.core), which no Maven registry
 * serves: keeps the signed-in session in memory.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }
}
