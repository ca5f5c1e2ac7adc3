/*
 * Stand-in for Play services' com.google.android.gms.common.api.ResultCallback (real name):
 * onResult.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
