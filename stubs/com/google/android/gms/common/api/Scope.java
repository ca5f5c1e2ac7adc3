/*
 * Stand-in for Play services' com.google.android.gms.common.api.Scope (real name): an OAuth
 * scope, here only a token handed to GoogleApiClient.Builder.
 */
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String uri) {
    }
}
