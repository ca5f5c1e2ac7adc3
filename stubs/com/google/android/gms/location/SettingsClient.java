/*
 * Stand-in for Play services' com.google.android.gms.location.SettingsClient: the location
 * settings check. The phone's LocationManager answers it: location on -> the task succeeds;
 * off -> it fails with status 6 (RESOLUTION_REQUIRED) and a resolution that opens the system's
 * location settings (Settings.ACTION_LOCATION_SOURCE_SETTINGS).
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class SettingsClient {

    private final Activity activity;

    SettingsClient(Activity activity) {
        this.activity = activity;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        return check(new LocationSettingsResponse());
    }

    private <R> Task<R> check(R response) {
        LocationManager locationManager =
                (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isLocationEnabled()) {
            return new Task<R>(response, null);
        }
        return new Task<R>(null, new ResolvableApiException(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED),
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}
