/*
 * Stand-in for Play services' com.google.android.gms.common.api.ResolvableApiException (real
 * name): an ApiException with a resolution, here the Intent of the system screen that fixes the
 * problem. startResolutionForResult opens that screen with activity.startActivityForResult, so
 * the answer comes back to the activity under requestCode.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {

    private final Intent resolution;

    public ResolvableApiException(Status status, Intent resolution) {
        super(status);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        try {
            activity.startActivityForResult(resolution, requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
