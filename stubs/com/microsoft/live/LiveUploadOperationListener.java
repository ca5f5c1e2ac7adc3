/*
 * Stand-in for the Live SDK's com.microsoft.live.LiveUploadOperationListener (real name):
 * onUploadProgress(total, remaining, operation), onUploadCompleted(operation),
 * onUploadFailed(exception, operation).
 */
package com.microsoft.live;

public interface LiveUploadOperationListener {

    void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);

    void onUploadCompleted(LiveOperation operation);

    void onUploadFailed(LiveOperationException exception, LiveOperation operation);
}
