/*
 * Stand-in for the Live SDK's com.microsoft.live.LiveOperation (real name): the handle of one
 * operation (an upload), passed back to its listener.
 */
package com.microsoft.live;

public class LiveOperation {

    LiveOperation() {
    }
}
