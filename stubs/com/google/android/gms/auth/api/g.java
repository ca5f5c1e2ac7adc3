/*
 * Stand-in for Play services' auth API options under the obfuscated name `g`, which the app's
 * own com/google/android/gms/b/j.java only null-checks.
 */
package com.google.android.gms.auth.api;

public final class g {
}
