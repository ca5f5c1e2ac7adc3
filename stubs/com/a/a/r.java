/*
 * Stand-in for the Live SDK's LiveOperationException under the obfuscated name `r`: why an
 * operation (an upload) failed.
 */
package com.a.a;

public class r extends Exception {

    public r(String message, Throwable cause) {
        super(message, cause);
    }
}
