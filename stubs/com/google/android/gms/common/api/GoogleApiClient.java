/*
 * Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient (real name, the
 * obfuscated `f`), with the obfuscated members the app calls: Builder(Context) with a(Api),
 * a(Scope), a(ConnectionCallbacks), a(OnConnectionFailedListener), b() = build; e() = connect,
 * g() = disconnect. ConnectionCallbacks: a(Bundle) = onConnected, a(int) = onConnectionSuspended;
 * OnConnectionFailedListener: a(ConnectionResult) = onConnectionFailed.
 * There is no Play services server here: connecting needs only a network connection on the
 * phone; without one the connection fails with NETWORK_ERROR. Callbacks come on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient extends f {

    public interface ConnectionCallbacks extends f.b {

        void a(Bundle connectionHint);

        void a(int cause);
    }

    public interface OnConnectionFailedListener extends f.c {

        void a(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** The stand-in serves one API (Drive), so the API token needs no recording. */
        public Builder a(a api) {
            return this;
        }

        /** The stand-in asks for no consent per scope, so the scope needs no recording. */
        public Builder a(Scope scope) {
            return this;
        }

        public Builder a(ConnectionCallbacks callbacks) {
            this.connectionCallbacks = callbacks;
            return this;
        }

        public Builder a(OnConnectionFailedListener listener) {
            this.connectionFailedListener = listener;
            return this;
        }

        public GoogleApiClient b() {
            return new GoogleApiClient(context, connectionCallbacks, connectionFailedListener);
        }
    }

    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    private GoogleApiClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public void e() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager connectivity =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = connectivity.getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    connected = false;
                    if (connectionFailedListener != null) {
                        connectionFailedListener.a(
                                new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
                    }
                    return;
                }
                connected = true;
                if (connectionCallbacks != null) {
                    connectionCallbacks.a((Bundle) null);
                }
            }
        });
    }

    public void g() {
        connected = false;
    }
}
