/*
 * Stand-in for Play services' ResolvableApiException under the obfuscated name `j`: an
 * ApiException with a resolution, here the Intent of the system screen that fixes the problem.
 * a(Activity, int) = startResolutionForResult: opens that screen with
 * activity.startActivityForResult, so the answer comes back to the activity under requestCode.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public class j extends ApiException {

    private final Intent resolution;

    public j(Status status, Intent resolution) {
        super(status);
        this.resolution = resolution;
    }

    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        try {
            activity.startActivityForResult(resolution, requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
