/*
 * Stand-in for the Live SDK's LiveAuthException under the obfuscated name `k`: why a sign-in
 * failed.
 */
package com.a.a;

public class k extends RuntimeException {

    public k(String message) {
        super(message);
    }
}
