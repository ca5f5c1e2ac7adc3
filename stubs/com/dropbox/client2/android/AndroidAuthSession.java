/*
 * Stand-in for the Dropbox SDK's com.dropbox.client2.android.AndroidAuthSession, with the members
 * the app calls. An account is linked only by finishing a sign-in that the app started
 * (startOAuth2Authentication); the app starts none, so no sign-in has succeeded, none can be
 * finished, and there is no token.
 */
package com.dropbox.client2.android;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public boolean authenticationSuccessful() {
        return false;
    }

    public void finishAuthentication() {
        throw new IllegalStateException("No sign-in was started, so none can be finished");
    }

    public String getOAuth2AccessToken() {
        return null;
    }
}
