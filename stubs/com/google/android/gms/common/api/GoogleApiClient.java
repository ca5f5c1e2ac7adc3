/*
 * Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient (real name, the
 * obfuscated `f`), with the members the app calls under their real names: Builder(Context) with
 * addApi, addScope, addConnectionCallbacks, addOnConnectionFailedListener, build; connect,
 * disconnect. ConnectionCallbacks: onConnected, onConnectionSuspended;
 * OnConnectionFailedListener: onConnectionFailed.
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

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener extends f.c {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** The stand-in serves one API (Drive), so the API token needs no recording. */
        public Builder addApi(a api) {
            return this;
        }

        /** The stand-in asks for no consent per scope, so the scope needs no recording. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.connectionFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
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

    public void connect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager connectivity =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = connectivity.getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    connected = false;
                    if (connectionFailedListener != null) {
                        connectionFailedListener.onConnectionFailed(
                                new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
                    }
                    return;
                }
                connected = true;
                if (connectionCallbacks != null) {
                    connectionCallbacks.onConnected((Bundle) null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }
}
