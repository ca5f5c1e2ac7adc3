/*
 * Stand-in for Play services' com.google.android.gms.location.LocationSettingsRequest (real
 * name) and its Builder; SettingsClient answers from the phone's LocationManager, so the request
 * carries nothing.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {

        public Builder setAlwaysShow(boolean alwaysShow) {
            return this;
        }

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
