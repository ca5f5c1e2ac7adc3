/*
 * Stand-in for Play services' com.google.android.gms.location.LocationServices (real name):
 * getSettingsClient.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
