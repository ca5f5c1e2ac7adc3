/*
 * Stand-in for the Live SDK's LiveAuthClient under the obfuscated name `j`:
 * a(activity, scopes, listener) = login, a(listener) = logout.
 * There is no Microsoft account server here. A sign-in the app asks for is the user's consent
 * itself and succeeds when the phone has a network connection; without one it fails through the
 * listener's error callback. Sign-out drops the session. Listeners are called on the main thread,
 * as in the real SDK.
 */
package com.a.a;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class j {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private n session = null;

    public j(Context context, String clientId) {
        this.context = context.getApplicationContext();
    }

    public void a(Activity activity, Iterable<String> scopes, final l listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager connectivity =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = connectivity.getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    listener.a(new k("No network connection to sign in with"), null);
                    return;
                }
                if (session == null) {
                    session = new n(context);
                }
                listener.a(t.CONNECTED, session, null);
            }
        });
    }

    public void a(final l listener) {
        session = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(t.UNKNOWN, null, null);
            }
        });
    }
}
