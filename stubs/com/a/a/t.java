/*
 * Stand-in for the Live SDK's LiveStatus under the obfuscated name `t`: CONNECTED after a
 * sign-in, UNKNOWN after a sign-out.
 */
package com.a.a;

public enum t {
    UNKNOWN,
    CONNECTED
}
