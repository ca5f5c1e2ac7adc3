/*
 * Stand-in for Play services' com.google.android.gms.location.LocationSettingsResponse (real
 * name): the answer of a settings check that passed (the app reads nothing from it).
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
}
