/*
 * Stand-in for the Live SDK's com.microsoft.live.LiveOperationException (real name): why an
 * operation (an upload) failed.
 */
package com.microsoft.live;

public class LiveOperationException extends Exception {

    public LiveOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
