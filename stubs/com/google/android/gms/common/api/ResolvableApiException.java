/*
 * Stand-in for Play services' com.google.android.gms.common.api.ResolvableApiException (real
 * name), the same exception as the obfuscated `j`.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends j {

    public ResolvableApiException(Status status, Intent resolution) {
        super(status, resolution);
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        a(activity, requestCode);
    }
}
