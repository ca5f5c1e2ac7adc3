/*
 * Stand-in for Play services' com.google.android.gms.common.GooglePlayServicesUtil (real name):
 * getErrorDialog(errorCode, activity, requestCode), a dialog that tells the user the error.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message = errorCode == ConnectionResult.NETWORK_ERROR
                ? "Google Play services needs a network connection."
                : "Google Play services error " + errorCode + ".";
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
