/*
 * Stand-in for Play services' Auth under the obfuscated name `e`: a = the auth proxy API token
 * that the app's own com/google/android/gms/b/j.java looks up scopes for.
 */
package com.google.android.gms.auth.api;

public final class e {

    public static final com.google.android.gms.common.api.a a = new com.google.android.gms.common.api.a();
}
