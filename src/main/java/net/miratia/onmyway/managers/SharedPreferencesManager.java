/*
 * Wraps the app's default SharedPreferences with typed accessors for a few persisted flags, a
 * generated device id and the current trip stored as Gson JSON. Every instance reads and writes
 * the same default preferences, so separate instances see each other's values. Writes use apply(),
 * which updates the in-memory values at once and saves to disk asynchronously; a missing boolean
 * reads as false.
 */
package net.miratia.onmyway.managers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.UUID;

import net.miratia.onmyway.OnMyWayApplication;
import net.miratia.onmyway.models.Trip;

public class SharedPreferencesManager {
    private static final String GCM_TOKEN_SENT = "gcmTokenSent";
    private static final String DEVICE_ID = "deviceId";
    private static final String TRIP_SHARED = "TRIP_SHARED";
    private static final String TRIP_STOPPING = "TRIP_STOPPING";
    private static final String PAUSE_NOTIFICATION_DISMISSED = "PAUSE_NOTIFICATION_DISMISSED";
    private static final String CURRENT_TRIP = "CURRENT_TRIP";
    SharedPreferences _sharedPreferences;

    public SharedPreferencesManager() {
        _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(OnMyWayApplication.getAppContext());
    }

    public boolean gcmTokenSent() {
        return _sharedPreferences.getBoolean(GCM_TOKEN_SENT, false);
    }

    public void setGcmTokenSent(boolean gcmTokenSent) {
        _sharedPreferences.edit().putBoolean(GCM_TOKEN_SENT, gcmTokenSent).apply();
    }

    public boolean pauseNotificationDismissed() {
        return _sharedPreferences.getBoolean(PAUSE_NOTIFICATION_DISMISSED, false);
    }

    public void setPauseNotificationDismissed(boolean value) {
        _sharedPreferences.edit().putBoolean(PAUSE_NOTIFICATION_DISMISSED, value).apply();
    }

    /**
     * The first call creates a random UUID and stores it, so later calls return that same id until
     * the preferences are cleared.
     */
    public String getDeviceId() {
        String deviceId = _sharedPreferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            _sharedPreferences.edit().putString(DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public boolean getTripShared() {
        return _sharedPreferences.getBoolean(TRIP_SHARED, false);
    }

    public void setTripShared(boolean tripShared) {
        _sharedPreferences.edit().putBoolean(TRIP_SHARED, tripShared).apply();
    }

    public boolean getTripStopping() {
        return _sharedPreferences.getBoolean(TRIP_STOPPING, false);
    }

    public void setTripStopping(boolean tripShared) {
        _sharedPreferences.edit().putBoolean(TRIP_STOPPING, tripShared).apply();
    }

    /**
     * A null trip removes the key so getCurrentTrip then returns null; any other trip replaces the
     * stored JSON whole.
     */
    public void setCurrentTrip(Trip trip)
    {
        if (trip != null) {
            Gson gson = new Gson();
            String tripJson = gson.toJson(trip);

            _sharedPreferences.edit().putString(CURRENT_TRIP, tripJson).apply();
        }
        else {
            _sharedPreferences.edit().remove(CURRENT_TRIP).apply();
        }
    }

    /**
     * Returns null when nothing is stored; otherwise each call deserializes a new Trip, so changes
     * to it persist only after being passed back to setCurrentTrip.
     */
    public Trip getCurrentTrip()
    {
        Trip trip = null;

        String tripJson = _sharedPreferences.getString(CURRENT_TRIP, null);

        if (tripJson != null) {
            Gson gson = new Gson();
            trip = gson.fromJson(tripJson, Trip.class);
        }

        return trip;
    }
}
