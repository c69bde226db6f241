/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fixes come from the platform's GPS provider; a geofence fires its PendingIntent when a fix
 * enters its circle (by Location.distanceBetween).
 */
public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private static LocationManager platform(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> _listeners = new WeakHashMap<>();

        public Location getLastLocation(GoogleApiClient client) {
            Location last = null;
            LocationManager platform = platform(client);
            for (String provider : platform.getProviders(true)) {
                Location location = platform.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime()))
                    last = location;
            }
            return last;
        }

        /**
         * Updates come only from the GPS provider and always on the main looper, ignoring priority
         * and fastest interval; the Play services call returns a PendingResult and delivers on the
         * calling thread's looper.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            _listeners.put(listener, platformListener);
            platform(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
                    request.smallestDisplacement, platformListener, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platformListener = _listeners.remove(listener);
            if (platformListener != null)
                platform(client).removeUpdates(platformListener);
        }
    }

    public static class GeofencingApi {
        private static final String TAG = "GeofencingApi";
        private final Map<GoogleApiClient, Watch> _watches = new WeakHashMap<>();

        /**
         * Fences are keyed by object rather than request ID, so adding one again does not replace
         * it, and only entry is detected; Play services replaces a fence with the same request ID.
         */
        public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
            Watch watch = _watches.get(client);
            if (watch == null) {
                watch = new Watch();
                _watches.put(client, watch);
                platform(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, watch, Looper.getMainLooper());
            }
            for (Geofence geofence : request.geofences)
                watch.fences.put(geofence, pendingIntent);
            Location last = FusedLocationApi.getLastLocation(client);
            if (request.initialTriggerEnter && last != null)
                watch.onLocationChanged(last);
        }

        public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            Watch watch = _watches.get(client);
            if (watch == null)
                return;
            watch.fences.values().removeIf(pendingIntent::equals);
            if (watch.fences.isEmpty()) {
                platform(client).removeUpdates(watch);
                _watches.remove(client);
            }
        }

        private static class Watch implements android.location.LocationListener {
            final Map<Geofence, PendingIntent> fences = new HashMap<>();
            final Map<Geofence, Boolean> inside = new HashMap<>();

            @Override
            public void onLocationChanged(Location location) {
                for (Map.Entry<Geofence, PendingIntent> entry : fences.entrySet()) {
                    Geofence fence = entry.getKey();
                    float[] distance = new float[1];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.latitude, fence.longitude, distance);
                    boolean in = distance[0] <= fence.radius;
                    Boolean wasIn = inside.put(fence, in);
                    if (in && !Boolean.TRUE.equals(wasIn)) {
                        try {
                            // The intent is sent with no extras, unlike Play services, which adds
                            // the transition, triggering fences and location for GeofencingEvent
                            // to read.
                            entry.getValue().send();
                        } catch (PendingIntent.CanceledException e) {
                            Log.e(TAG, "geofence intent cancelled");
                        }
                    }
                }
            }
        }
    }
}
