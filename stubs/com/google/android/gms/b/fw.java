/*
 * Stand-in for Play services' binder proxy base under the obfuscated name `fw`, extended by the
 * app's own com/google/android/gms/b/l.java: it wraps the remote binder (asBinder).
 */
package com.google.android.gms.b;

import android.os.IBinder;
import android.os.IInterface;

public class fw implements IInterface {

    private final IBinder remote;

    protected fw(IBinder remote, String descriptor) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
