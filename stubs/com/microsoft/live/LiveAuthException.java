/*
 * Stand-in for the Live SDK's com.microsoft.live.LiveAuthException (real name): why a sign-in
 * failed.
 */
package com.microsoft.live;

public class LiveAuthException extends RuntimeException {

    public LiveAuthException(String message) {
        super(message);
    }
}
