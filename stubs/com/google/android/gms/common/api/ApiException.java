/*
 * Stand-in for Play services' com.google.android.gms.common.api.ApiException (real name), the
 * same exception as the obfuscated `b`.
 */
package com.google.android.gms.common.api;

public class ApiException extends b {

    public ApiException(Status status) {
        super(status);
    }

    public int getStatusCode() {
        return a();
    }
}
