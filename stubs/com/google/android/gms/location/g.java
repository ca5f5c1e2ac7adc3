/*
 * Stand-in for Play services' LocationSettingsResponse under the obfuscated name `g`: the
 * answer of a settings check that passed (the app reads nothing from it).
 */
package com.google.android.gms.location;

public class g {
}
