/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private final CharSequence _name;
    private final LatLng _latLng;

    public Place(CharSequence name, LatLng latLng) {
        _name = name;
        _latLng = latLng;
    }

    public CharSequence getName() {
        return _name;
    }

    public LatLng getLatLng() {
        return _latLng;
    }
}
