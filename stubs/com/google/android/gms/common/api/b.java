/*
 * Stand-in for Play services' ApiException under the obfuscated name `b`:
 * a checked exception carrying a Status; a() = getStatusCode.
 */
package com.google.android.gms.common.api;

public class b extends Exception {

    private final Status status;

    public b(Status status) {
        super(status.getStatusCode() + ": ");
        this.status = status;
    }

    public int a() {
        return status.getStatusCode();
    }
}
