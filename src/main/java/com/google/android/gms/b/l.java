/*
 * Proxy over a remote IBinder under the auth service interface descriptor.
 */
package com.google.android.gms.b;

import android.os.IBinder;

public final class l extends fw implements k {

    l(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
