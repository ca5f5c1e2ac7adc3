/*
 * Stand-in for Play services' com.google.android.gms.location.LocationSettingsRequest (real
 * name): the location requests to check, with its real-named Builder.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {

    private final List<LocationRequest> requests;
    private final boolean alwaysShow;

    LocationSettingsRequest(List<LocationRequest> requests, boolean alwaysShow) {
        this.requests = new ArrayList<LocationRequest>(requests);
        this.alwaysShow = alwaysShow;
    }

    public static final class Builder {

        final List<LocationRequest> requests = new ArrayList<LocationRequest>();
        boolean alwaysShow = false;

        public Builder setAlwaysShow(boolean alwaysShow) {
            this.alwaysShow = alwaysShow;
            return this;
        }

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests, alwaysShow);
        }
    }
}
