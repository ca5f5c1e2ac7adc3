/*
 * Stand-in for Play services' com.google.android.gms.common.api.ResultCallback (real name):
 * a(result) = onResult.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void a(R result);
}
