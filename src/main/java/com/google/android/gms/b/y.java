/*
 * Passes each status code it receives to the held completion source, wrapped in a new Status.
 */
package com.google.android.gms.b;

import com.google.android.gms.common.api.Status;

final class y extends s {

    private final com.google.android.gms.common.api.internal.co<Status> a;

    public y(com.google.android.gms.common.api.internal.co<Status> completionSource) {
        this.a = completionSource;
    }

    @Override
    public final void a(int statusCode) {
        this.a.a(new Status(statusCode));
    }
}
