/*
 * Stand-in for Play services' Api under the obfuscated name `a`: an API token handed to
 * GoogleApiClient.Builder, with the nested Api.Client (`a.f`) and the abstract client builder
 * (`a.b`, whose a(...) = buildClient) that the app's own com/google/android/gms/b/u.java extends.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.bc;

public final class a {

    public interface f {
    }

    public abstract static class b {

        public abstract f a(Context context, Looper looper, bc clientSettings, Object options,
                com.google.android.gms.common.api.f.b connectionCallbacks,
                com.google.android.gms.common.api.f.c connectionFailedListener);
    }
}
