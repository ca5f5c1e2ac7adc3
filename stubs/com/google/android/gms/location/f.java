/*
 * Stand-in for Play services' LocationSettingsRequest under the obfuscated name `f`: the
 * location requests to check. Builder `f.a`: a(boolean) = setAlwaysShow,
 * a(LocationRequest) = addLocationRequest, a() = build.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class f {

    private final List<LocationRequest> requests;
    private final boolean alwaysShow;

    f(List<LocationRequest> requests, boolean alwaysShow) {
        this.requests = new ArrayList<LocationRequest>(requests);
        this.alwaysShow = alwaysShow;
    }

    public static class a {

        final List<LocationRequest> requests = new ArrayList<LocationRequest>();
        boolean alwaysShow = false;

        public a a(boolean alwaysShow) {
            this.alwaysShow = alwaysShow;
            return this;
        }

        public a a(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public f a() {
            return new f(requests, alwaysShow);
        }
    }
}
