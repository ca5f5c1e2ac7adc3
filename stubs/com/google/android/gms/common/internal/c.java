/*
 * Stand-in for Play services' GmsClient under the obfuscated name `c`, the base of the app's own
 * com/google/android/gms/b/j.java: a client of a Play services binder service.
 * b() = the service descriptor, a(IBinder) = the service interface over a binder,
 * a_() = the start-service action, s() = extra request arguments, i() = whether sign-in is
 * needed, n() = the client settings. Nothing here binds a service (no Play services on the phone).
 */
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.f;

public abstract class c<T extends IInterface> implements com.google.android.gms.common.api.a.f {

    private final bc clientSettings;

    protected c(Context context, Looper looper, int serviceId, bc clientSettings,
            f.b connectionCallbacks, f.c connectionFailedListener) {
        this.clientSettings = clientSettings;
    }

    protected abstract String b();

    protected abstract T a(IBinder binder);

    protected abstract String a_();

    protected Bundle s() {
        return new Bundle();
    }

    public boolean i() {
        return false;
    }

    protected final bc n() {
        return clientSettings;
    }
}
