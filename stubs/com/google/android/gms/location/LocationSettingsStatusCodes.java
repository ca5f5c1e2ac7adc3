/*
 * Stand-in for Play services' com.google.android.gms.location.LocationSettingsStatusCodes.
 */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

    public static final int RESOLUTION_REQUIRED = 6;
}
