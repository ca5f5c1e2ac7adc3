/*
 * Stand-in for Play services' OnCompleteListener under the obfuscated name `c.a`, the listener
 * that the app's own Task base `c.c` takes: a(task) = onComplete.
 */
package com.google.android.gms.c;

public interface a<TResult> {

    void a(c<TResult> task);
}
