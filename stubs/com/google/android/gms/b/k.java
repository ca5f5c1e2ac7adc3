/*
 * Stand-in for Play services' IAuthService binder interface under the obfuscated name `k`,
 * implemented by the app's own com/google/android/gms/b/l.java.
 */
package com.google.android.gms.b;

import android.os.IInterface;

public interface k extends IInterface {
}
