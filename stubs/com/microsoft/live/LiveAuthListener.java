/*
 * Stand-in for the Live SDK's com.microsoft.live.LiveAuthListener (real name):
 * onAuthComplete(status, session, userState), onAuthError(exception, userState).
 */
package com.microsoft.live;

public interface LiveAuthListener {

    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
