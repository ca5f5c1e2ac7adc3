/*
 * Stand-in for the Dropbox SDK's com.dropbox.client2.session.AppKeyPair (real name): the app's key
 * and secret, given to AndroidAuthSession.
 */
package com.dropbox.client2.session;

public final class AppKeyPair {

    public AppKeyPair(String key, String secret) {
    }
}
