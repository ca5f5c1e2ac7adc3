/*
 * Stand-in for the Dropbox SDK's com.dropbox.client2.android.AndroidAuthSession (real name), with
 * the obfuscated members the app calls: a() = authenticationSuccessful, b() = finishAuthentication,
 * c() = the access token. An account is linked only by finishing a sign-in that the app started
 * (startOAuth2Authentication); the app starts none, so no sign-in has succeeded, none can be
 * finished, and there is no token.
 */
package com.dropbox.client2.android;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public boolean a() {
        return false;
    }

    public void b() {
        throw new IllegalStateException("No sign-in was started, so none can be finished");
    }

    public String c() {
        return null;
    }
}
