/*
 * Stand-in for the Live SDK's com.microsoft.live.LiveConnectSession (real name): the signed-in
 * session, made by a sign-in (LiveAuthClient), for the app that signed in.
 */
package com.microsoft.live;

import android.content.Context;

public class LiveConnectSession {

    final Context context;

    LiveConnectSession(Context context) {
        this.context = context;
    }
}
