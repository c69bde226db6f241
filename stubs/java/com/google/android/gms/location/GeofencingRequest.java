/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** Only entering is watched; an initial trigger fires for a device already inside. */
public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> geofences;
    final boolean initialTriggerEnter;

    private GeofencingRequest(Builder builder) {
        geofences = builder._geofences;
        initialTriggerEnter = builder._initialTrigger == INITIAL_TRIGGER_ENTER;
    }

    public static final class Builder {
        private final List<Geofence> _geofences = new ArrayList<>();
        private int _initialTrigger;

        public Builder setInitialTrigger(int initialTrigger) {
            _initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            _geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(this);
        }
    }
}
