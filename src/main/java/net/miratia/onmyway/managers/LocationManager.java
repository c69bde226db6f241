/*
 * Turns fused location fixes into the app's Location model with battery level and charging state,
 * and hands each to the listener. It also keeps one geofence around a destination, which starts
 * TripService when the device enters it. The constructor builds a high-accuracy request and starts
 * connecting the Google API client at once. start() and registerGeofence() may be called before
 * the client connects. They record the request in _started and _geofenceCenter, and onConnected
 * carries it out later.
 */
package net.miratia.onmyway.managers;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import net.miratia.onmyway.OnMyWayApplication;
import net.miratia.onmyway.services.TripService;

public class LocationManager  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private final String TAG = "LocationManager";

    /**
     * Preferred time between location updates, in milliseconds.
     */
    private static final int UPDATE_INTERVAL = 2000;
    /**
     * Shortest time allowed between delivered updates, in milliseconds.
     */
    private static final int FATEST_INTERVAL = 1000;
    /**
     * Smallest movement, in meters, that produces a new update.
     */
    private static final int DISPLACEMENT = 10;
    private static final int GEOFENCE_RADIUS = 200; // meters
    /**
     * Every geofence built here uses this request id, and only one is registered at a time.
     */
    private static final String GEOFENCE_ID = "DESTINATION_GEOFENCE";


    private final ILocationMangerListener _locationMangerListener;
    private GoogleApiClient _googleApiClient;
    private final LocationRequest _locationRequest;
    /**
     * Means updates are wanted. start() sets it even while the client is disconnected, and
     * onConnected uses it to finish the request.
     */
    private boolean _started=false;
    /**
     * True only after addGeofences has been called through a connected client.
     */
    boolean _geofenceRegistered = false;
    /**
     * Created on the first registration and then reused, so removeGeofences targets the same
     * intent that addGeofences used.
     */
    PendingIntent _geofencingPendingIntent;
    /**
     * Centre of the wanted geofence, kept while registration waits for the client or for
     * permission.
     */
    LatLng _geofenceCenter;


    public LocationManager(ILocationMangerListener locationMangerListener) {
        _locationMangerListener = locationMangerListener;
        _locationRequest = new LocationRequest();
        _locationRequest.setInterval(UPDATE_INTERVAL);
        _locationRequest.setFastestInterval(FATEST_INTERVAL);
        _locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        _locationRequest.setSmallestDisplacement(DISPLACEMENT);
        _googleApiClient = new GoogleApiClient.Builder(OnMyWayApplication.getAppContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Connecting is asynchronous; onConnected or onConnectionFailed reports the outcome later.
        _googleApiClient.connect();
    }

    /**
     * Sends the last known fix, marked LastKnown, then asks for updates when permission allows.
     * Repeated calls do nothing until stop() clears the flag.
     */
    public void start() {
        if(!_started) {
            _started=true;
            // Returns with _started still true, so onConnected repeats this call once the client
            // is up.
            if(!_googleApiClient.isConnected()) {
                Log.i(TAG,"jeszcze nie połączonon z google api services");
                return;
            }
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);
            if(mLastLocation!=null) {
                updateLocation(mLastLocation, true);
                Log.i(TAG,"last location sent");
            }
            // On API 23 and up, updates are requested only if fine or coarse location is granted.
            // Without either, only the log line runs and _started stays true.
            if (Build.VERSION.SDK_INT >= 23 &&
                    ActivityCompat.checkSelfPermission(OnMyWayApplication.getAppContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(OnMyWayApplication.getAppContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG,"TODO: użytkownik nie pozwolił na oglądanie umiejscowienia");
            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(_googleApiClient, _locationRequest, this);
            }
        }
    }
    /**
     * Removes updates only if the client is connected. The flag is cleared either way, so a later
     * start() requests again.
     */
    public void stop() {
        if(_started) {
            _started=false;
            if (_googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);

            }
        }
    }
    public boolean isStarted() { return _started;}

    @Override
    public void onConnected(Bundle bundle) {
        // A start() made before the connection set the flag and returned early; clearing it
        // lets this call request the updates.
        if(_started) {
            _started=false;
            start();
        }
        // Registers a geofence that was asked for while the client was disconnected.
        if(_geofenceCenter!=null)
            registerGeofence(_geofenceCenter);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Clears the geofence and connects again; onConnected then replays any pending start.
        clearGeofence();
        _googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG,"Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "location: " + location.toString());
        updateLocation(location, false);
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, which returns the last
     * battery intent without subscribing. For example, level 45 with scale 50 gives 0.9, so
     * BatteryLevel is 90. If both extras are missing, -1 / -1 gives 1.0, so it reads 100.
     */
    private void updateLocation(Location location, boolean lastKnown) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = OnMyWayApplication.getAppContext().registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging as well.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        int batteryLevelRaw = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryPct = batteryLevelRaw / (float) batteryScale;

        net.miratia.onmyway.models.Location updatedLocation = new net.miratia.onmyway.models.Location();
        updatedLocation.Accuracy = location.getAccuracy();
        updatedLocation.Bearing = location.getBearing();
        updatedLocation.HasBearing=location.hasBearing();
        updatedLocation.Latitude = location.getLatitude();
        updatedLocation.Longitude = location.getLongitude();
        updatedLocation.Speed = location.getSpeed();
        updatedLocation.BatteryLevel= Math.round(batteryPct*100);
        updatedLocation.Charging = isCharging;
        updatedLocation.LastKnown = lastKnown;
        _locationMangerListener.locationUpdated(updatedLocation);
    }

    /**
     * If a geofence is registered but the client is offline or no intent exists, it returns
     * without changing any state. Otherwise it forgets the centre and marks nothing registered.
     */
    public void clearGeofence() {
        if(_geofenceRegistered) {
            if (!_googleApiClient.isConnected() || _geofencingPendingIntent==null) {
                return;
            }
            LocationServices.GeofencingApi.removeGeofences(_googleApiClient, _geofencingPendingIntent);
            Log.d(TAG, "geofence cleared");
        }
        _geofenceCenter=null;
        _geofenceRegistered = false;
    }

    /**
     * Does nothing if the same centre is already registered; otherwise it clears the old geofence
     * first. If the client is disconnected or fine location is not granted, only the centre is
     * kept for onConnected to retry.
     */
    public void registerGeofence(LatLng latLng) {
        if(_geofenceCenter!=null && _geofenceRegistered && _geofenceCenter.longitude==latLng.longitude && _geofenceCenter.latitude==latLng.latitude)
            return;
        clearGeofence();
        _geofenceCenter=latLng;
        if (!_googleApiClient.isConnected()) {
            Log.i(TAG, "registerGeofence: jeszcze nie połączono z google api services");
            _geofenceRegistered = false;
        } else {
            Log.i(TAG, "registerGeofence: połączono z google api services");
            if (ActivityCompat.checkSelfPermission(OnMyWayApplication.getAppContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                _geofenceRegistered = true;
                Geofence.Builder geofenceBuilder = new Geofence.Builder()
                        .setRequestId(GEOFENCE_ID)
                        .setCircularRegion(latLng.latitude, latLng.longitude, GEOFENCE_RADIUS)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
               Geofence geofence = geofenceBuilder.build();
                List<Geofence> geofenceList = new ArrayList<Geofence>();
                geofenceList.add(geofence);
                // INITIAL_TRIGGER_ENTER fires at once if the device is already inside the 200 m
                // circle when it is added.
                GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                        .addGeofences(geofenceList)
                        .build();
                if (_geofencingPendingIntent == null) {
                    // The GEOFENCE_REACHED action tells TripService why it was started.
                    // FLAG_UPDATE_CURRENT with request code 0 reuses any matching pending intent.
                    Intent intent = new Intent(TripService.GEOFENCE_REACHED, null, OnMyWayApplication.getAppContext(), TripService.class);
                    _geofencingPendingIntent = PendingIntent.getService(OnMyWayApplication.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                LocationServices.GeofencingApi.addGeofences(_googleApiClient, geofencingRequest, _geofencingPendingIntent);
                Log.d(TAG, "geofence registered: "+latLng.toString());
            }
        }
    }

}
