/*
 * Stand-in for Play services' auth proxy client under the obfuscated name `ab`, which the app's
 * own com/google/android/gms/b/u.java builds: an Api client (`a.f`) made from the context,
 * looper, settings and callbacks u passes. Nothing calls into it.
 */
package com.google.android.gms.b;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.a;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.internal.bc;

final class ab implements a.f {

    ab(Context context, Looper looper, bc clientSettings, f.b connectionCallbacks,
            f.c connectionFailedListener) {
    }
}
