/*
 * Stand-in for the Live SDK's com.microsoft.live.LiveAuthClient (real name):
 * login(activity, scopes, listener), logout(listener).
 * There is no Microsoft account server here. A sign-in the app asks for is the user's consent
 * itself and succeeds when the phone has a network connection; without one it fails through the
 * listener's error callback. Sign-out drops the session. Listeners are called on the main thread,
 * as in the real SDK.
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class LiveAuthClient {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LiveConnectSession session = null;

    public LiveAuthClient(Context context, String clientId) {
        this.context = context.getApplicationContext();
    }

    public void login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager connectivity =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = connectivity.getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    listener.onAuthError(new LiveAuthException("No network connection to sign in with"), null);
                    return;
                }
                if (session == null) {
                    session = new LiveConnectSession(context);
                }
                listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
            }
        });
    }

    public void logout(final LiveAuthListener listener) {
        session = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
            }
        });
    }
}
