/*
 * Stand-in for Play services' LocationServices under the obfuscated name `e`:
 * a(Activity) = getSettingsClient.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class e {

    public static SettingsClient a(Activity activity) {
        return LocationServices.getSettingsClient(activity);
    }
}
