/*
 * Stand-in for the Dropbox SDK's AppKeyPair under the obfuscated name `c`: the app's key and
 * secret, given to AndroidAuthSession.
 */
package com.dropbox.client2.a;

public final class c {

    public c(String key, String secret) {
    }
}
