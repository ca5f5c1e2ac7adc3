/*
 * Stand-in for Play services' com.google.android.gms.location.LocationSettingsResponse (real
 * name), the same answer as the obfuscated `g`.
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse extends g {
}
