/*
 * Stand-in for Play services' result holder under the obfuscated name `co`, which the app's own
 * com/google/android/gms/b/y.java hands a Status: a(result) = setResult.
 */
package com.google.android.gms.common.api.internal;

public interface co<T> {

    void a(T result);
}
