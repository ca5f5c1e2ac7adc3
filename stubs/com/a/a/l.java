/*
 * Stand-in for the Live SDK's LiveAuthListener under the obfuscated name `l`:
 * a(status, session, userState) = onAuthComplete, a(exception, userState) = onAuthError.
 */
package com.a.a;

public interface l {

    void a(t status, n session, Object userState);

    void a(k exception, Object userState);
}
