package net.miratia.onmyway.helpers;

import com.google.android.gms.maps.model.LatLng;

/**
 * Writes and reads the "lat,lng" text that Trip.DestinationCoords holds and that the navigation
 * intent takes after "google.navigation:q=".
 */
public class CoordsHelper {
    public static String toString(LatLng latLng) {
        return latLng.latitude + "," + latLng.longitude;
    }

    public static LatLng latLngFromString(String coords) {
        String[] parts = coords.split(",");
        return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }
}
