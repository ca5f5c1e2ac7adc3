/*
 * Factory that returns a new ab built from the context, looper, client settings and both
 * callbacks. The obj argument is passed in but never used.
 */
package com.google.android.gms.b;

import android.content.Context;
import android.os.Looper;

final class u extends com.google.android.gms.common.api.a.b {

    u() {
    }

    @Override
    public final com.google.android.gms.common.api.a.f a(Context context, Looper looper,
            com.google.android.gms.common.internal.bc clientSettings, Object obj,
            com.google.android.gms.common.api.f.b connectionCallbacks,
            com.google.android.gms.common.api.f.c connectionFailedListener) {
        return new ab(context, looper, clientSettings, connectionCallbacks,
                connectionFailedListener);
    }
}
