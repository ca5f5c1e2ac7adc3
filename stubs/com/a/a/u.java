/*
 * Stand-in for the Live SDK's LiveUploadOperationListener under the obfuscated name `u`:
 * a(total, remaining, operation) = onUploadProgress, a(operation) = onUploadCompleted,
 * a(exception, operation) = onUploadFailed.
 */
package com.a.a;

public interface u {

    void a(int totalBytes, int bytesRemaining, q operation);

    void a(q operation);

    void a(r exception, q operation);
}
