/*
 * Stand-in for the Live SDK's com.microsoft.live.LiveStatus (real name): CONNECTED after a
 * sign-in, UNKNOWN after a sign-out.
 */
package com.microsoft.live;

public enum LiveStatus {
    UNKNOWN,
    CONNECTED
}
