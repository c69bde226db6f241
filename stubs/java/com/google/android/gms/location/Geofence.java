/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.location;

public class Geofence {
    public static final long NEVER_EXPIRE = -1L;
    public static final int GEOFENCE_TRANSITION_ENTER = 1;

    final double latitude;
    final double longitude;
    final float radius;

    private Geofence(Builder builder) {
        latitude = builder._latitude;
        longitude = builder._longitude;
        radius = builder._radius;
    }

    public static final class Builder {
        private double _latitude;
        private double _longitude;
        private float _radius;

        /**
         * Request ID, expiration and transition types are all ignored in this stub; Play services
         * keeps them, and its build() rejects a fence missing them.
         */
        public Builder setRequestId(String requestId) {
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            _latitude = latitude;
            _longitude = longitude;
            _radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Geofence build() {
            return new Geofence(this);
        }
    }
}
