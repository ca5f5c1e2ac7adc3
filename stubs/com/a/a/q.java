/*
 * Stand-in for the Live SDK's LiveOperation under the obfuscated name `q`: the handle of one
 * operation (an upload), passed back to its listener.
 */
package com.a.a;

public class q {

    q() {
    }
}
