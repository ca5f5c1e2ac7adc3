/*
 * Stand-in for Play services' status callback under the obfuscated name `s`, extended by the
 * app's own com/google/android/gms/b/y.java: a(statusCode) receives the status of a call.
 */
package com.google.android.gms.b;

public abstract class s {

    public abstract void a(int statusCode);
}
