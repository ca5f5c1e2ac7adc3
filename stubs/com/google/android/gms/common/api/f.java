/*
 * Stand-in for Play services' GoogleApiClient under the obfuscated name `f`, with its callback
 * interfaces `f.b` (ConnectionCallbacks) and `f.c` (OnConnectionFailedListener), which the app's
 * own com/google/android/gms/b/*.java only pass along. GoogleApiClient (real name) extends it.
 */
package com.google.android.gms.common.api;

public abstract class f {

    public interface b {
    }

    public interface c {
    }
}
