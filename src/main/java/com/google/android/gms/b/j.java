/*
 * Binder client for the auth service interface. b() supplies the interface descriptor and a_() the
 * start action. a(IBinder) turns the returned binder into an interface object, and s() hands back
 * the extras bundle.
 */
package com.google.android.gms.b;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

public final class j extends com.google.android.gms.common.internal.c {

    private final Bundle d;

    @Override
    public final boolean i() {
        com.google.android.gms.common.internal.bc clientSettings = n();

        // Both conditions must hold: clientSettings.a() must be non-empty text, and the collection
        // returned for com.google.android.gms.auth.api.e.a must have at least one element.
        return !TextUtils.isEmpty(clientSettings.a())
                && !clientSettings.a(com.google.android.gms.auth.api.e.a).isEmpty();
    }


    public j(Context context, Looper looper, com.google.android.gms.common.internal.bc clientSettings,
            com.google.android.gms.auth.api.g options, com.google.android.gms.common.api.f.b connectionCallbacks,
            com.google.android.gms.common.api.f.c connectionFailedListener) {
        super(context, looper, 16,
                clientSettings, connectionCallbacks, connectionFailedListener);

        if (options != null) {
            throw new NoSuchMethodError();
        }
        // The bundle starts empty, nothing in this class adds to it, and s() returns this same
        // instance.
        d = new Bundle();
    }

    @Override
    protected final String b() {
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    protected final IInterface a(IBinder binder) {
        // A null binder yields a null interface rather than a proxy.
        if (binder == null)
            return null;
        // queryLocalInterface returns the local object when the service lives in this process, so
        // that object is used directly; otherwise the binder is wrapped in an l proxy.
        IInterface iInterface = binder.queryLocalInterface(
                "com.google.android.gms.auth.api.internal.IAuthService");
        if (iInterface instanceof k) {
            return (k) iInterface;
        }
        return new l(binder);
    }

    @Override
    protected final String a_() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    protected final Bundle s() {
        return this.d;
    }
}
