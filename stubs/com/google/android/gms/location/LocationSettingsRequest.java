/*
 * Stand-in for Play services' com.google.android.gms.location.LocationSettingsRequest (real
 * name), the same request as the obfuscated `f`, with its real-named Builder.
 */
package com.google.android.gms.location;

import java.util.List;

public final class LocationSettingsRequest extends f {

    LocationSettingsRequest(List<LocationRequest> requests, boolean alwaysShow) {
        super(requests, alwaysShow);
    }

    public static final class Builder extends f.a {

        @Override
        public Builder a(boolean alwaysShow) {
            super.a(alwaysShow);
            return this;
        }

        public Builder setAlwaysShow(boolean alwaysShow) {
            return a(alwaysShow);
        }

        public Builder addLocationRequest(LocationRequest request) {
            super.a(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests, alwaysShow);
        }
    }
}
