/*
 * Keeps one trip in two copies: the last version the server returned (_tripOnServer, persisted
 * through SharedPreferencesManager) and a local copy that user calls and system events edit. After
 * each edit the service recomputes the geofence, the notification and location tracking, sends the
 * local trip to ProxyService with startService, and broadcasts it locally. Server replies come
 * back through the public callbacks (tripRetrievedFromServer, tripUpdated, tripStopped and the
 * failure methods). An update is resent until the server copy matches the local one, and retries
 * are spaced by a Timer whose task posts back to the main looper. The stopping flag is persisted,
 * so a stop request resumes in onCreate or when the connection returns.
 */
package net.miratia.onmyway.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.miratia.onmyway.helpers.CoordsHelper;
import net.miratia.onmyway.managers.ILocationMangerListener;
import net.miratia.onmyway.managers.LocationManager;
import net.miratia.onmyway.managers.SharedPreferencesManager;
import net.miratia.onmyway.managers.SoundManager;
import net.miratia.onmyway.managers.TripNotificationManager;
import net.miratia.onmyway.messages.BroadcastMessages;
import net.miratia.onmyway.models.Location;
import net.miratia.onmyway.models.Trip;

public class TripService extends Service {

	/**
	 * Battery level at or below which checkBatteryLevel pauses the trip, but only while the device
	 * is not charging.
	 */
	private static final double BATTERY_LOW_LEVEL = 15;
	/**
	 * Five minutes in milliseconds, the shortest gap between two sounds played by
	 * playSoundNotTooOften.
	 */
	private static final int TIME_BETWEEN_NOTIFICATIONOS = 5 * 1000 * 60;
	private static final String TAG = "TripService";

	/**
	 * Intent actions that onStartCommand dispatches on; any other action is ignored.
	 */
	public static final String LINK_SHARED = "LINK_SHARED";
	public static final String GEOFENCE_REACHED = "GEOFENCE_REACHED";
	public static final String COMMAND_PAUSE = "COMMAND_PAUSE";
	public static final String COMMAND_RESUME = "COMMAND_RESUME";
	public static final String INTERNET_CONNECTED = "INTERNET_CONNECTED";


	/**
	 * Thirty seconds in milliseconds: the shortest gap between two update requests and the delay
	 * of every scheduled update or terminate retry.
	 */
	private static final int TIME_BETWEEN_UPDATE_ATTEMPTS = 30 * 1000;

	private LocationManager _locationManager;
	/**
	 * Edited copy that is sent to the server; tripUpdated compares it with _tripOnServer to decide
	 * whether another update is needed.
	 */
	private Trip _tripLocal;
	private Trip _tripOnServer;
	private TripNotificationManager _notificationManager;

	/**
	 * Persisted; the notification and location tracking run only while this is true and no stop is
	 * pending.
	 */
	private boolean _tripShared;
	private int _observerNumber = 0;
	private Date _lastObserverNumberSoundNotification;
	private Timer _timer;
	/**
	 * True from the moment a fetch or update is requested until the server's copy matches the
	 * local one; it makes INTERNET_CONNECTED retry the update.
	 */
	private boolean _tripUpdating = false;
	/**
	 * Persisted; while true, tryUpdateTrip and updatingCurrentTripFailed send nothing, and
	 * tracking is off.
	 */
	private boolean _tripStopping = false;
	private SharedPreferencesManager _sharedPreferencesManager;
	private SoundManager _soundManager;
	/**
	 * Set only when a request is actually sent, so offline attempts don't start the throttle
	 * window.
	 */
	private Date _lastUpdateTripRequest = null;
	/**
	 * Timer tasks run on a background thread and post their work here, so trip state and _timer
	 * are changed on the main thread only.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder _binder = new TripServiceBinder();

	/**
	 * Class for clients to access.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with
	 * IPC.
	 */
	public class TripServiceBinder extends Binder {
		public TripService getService() {
			return TripService.this;
		}
	}

	@Override
	public void onCreate() {
		_sharedPreferencesManager = new SharedPreferencesManager();

		_notificationManager = new TripNotificationManager();
		_soundManager = new SoundManager();
		_locationManager = new LocationManager(new ILocationMangerListener() {
			@Override
			public void locationUpdated(Location location) {
				TripService.this.locationUpdated(location);
			}
		});

		// Restores the persisted trip; the local copy is a separate Trip object built from it, so
		// local edits don't change the server copy.
		_tripOnServer = _sharedPreferencesManager.getCurrentTrip();
		_tripLocal = _tripOnServer != null ? new Trip(_tripOnServer) : null;
		_tripShared = _sharedPreferencesManager.getTripShared();
		_tripUpdating = false;
		_tripStopping = _sharedPreferencesManager.getTripStopping();

		// A stop that was pending when the service last ended is sent again.
		if(_tripStopping)
			stopTrip();

		updateGeofence();
		updateNotificationAndEnableLocationUpdates();
	}
	private void locationUpdated(Location location) {
		// A fix is forwarded only while the battery is fine; otherwise checkBatteryLevel has
		// already paused the trip and the fix is dropped.
		if(checkBatteryLevel(location.BatteryLevel, location.Charging)) {
			Intent intent = new Intent(this, ProxyService.class);
			intent.putExtra(ProxyService.COMMAND, ProxyService.COMMAND_UPDATE_LOCATION);
			intent.putExtra("location", new Gson().toJson(location));
			startService(intent);
		}
	}

	// returns false if battery is low
	private boolean checkBatteryLevel(double batteryLevel, boolean charging) {
		// For example, level 15 and not charging pauses the trip, while level 15 and charging
		// returns true. _tripLocal is non-null here because tracking only starts when a local trip
		// exists.
		if(batteryLevel <= BATTERY_LOW_LEVEL && !charging) {
			_tripLocal.Paused = true;
			_tripLocal.PauseReason = Trip.PAUSE_REASON_BATTERY_LOW;
			_tripLocal.PauseDate = new Date();

			// Setting Paused first makes these calls clear the geofence and stop location updates.
			updateGeofence();
			updateNotificationAndEnableLocationUpdates();
			tryUpdateTrip();

			broadcastTripChanged();
			_soundManager.playNotificationSound();

			return false;
		}

		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A START_STICKY restart can deliver a null intent, so both the intent and its action are
		// checked.
		if(intent != null && intent.getAction() != null) {
			if(intent.getAction().equals(GEOFENCE_REACHED))
				destinationReached();
			else if(intent.getAction().equals(LINK_SHARED))
				setTripShared();
			else if(intent.getAction().equals(COMMAND_PAUSE))
				setTripPausedByUser(true);
			else if(intent.getAction().equals(COMMAND_RESUME))
				setTripPausedByUser(false);
			else if(intent.getAction().equals(INTERNET_CONNECTED)) {
				// On reconnection a pending stop takes priority over a pending update.
				if(_tripStopping)
					stopTrip();
				else if(_tripUpdating)
					tryUpdateTrip();
			}
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if(_timer != null)
			_timer.cancel();

		_notificationManager.clear();
		_locationManager.stop();
	}


	/**
	 * A sound plays only when the count goes from zero to some for an unpaused trip: 0 to 2 plays,
	 * 2 to 3 does not, and plays are still limited to one per five minutes.
	 */
	public void setObserverNumber(int observerNumber) {
		int observerNumberPrevious = _observerNumber;
		_observerNumber = observerNumber;

		updateNotificationAndEnableLocationUpdates();

		if(observerNumberPrevious == 0 && _observerNumber > 0 && _tripLocal != null && !_tripLocal.Paused)
			playSoundNotTooOften();

		broadcastTripChanged();
	}
	/**
	 * Sharing clears any pause, including an arrival or low-battery pause. It requires a local
	 * trip.
	 */
	private void setTripShared() {
		_tripShared = true;
		_sharedPreferencesManager.setTripShared(true);
		_tripLocal.Paused = false;
		_tripLocal.PauseDate = null;
		_tripLocal.PauseReason = null;

		tryUpdateTrip();
		updateGeofence();
		updateNotificationAndEnableLocationUpdates();
		broadcastTripChanged();
	}
	/**
	 * The old destination is parsed back from its stored string and compared by exact coordinates.
	 * Going from none to one, from one to none, or to different coordinates clears the pause;
	 * setting the same coordinates keeps an existing pause, such as an arrival.
	 */
	public void setDestination(LatLng destinationCoords, String destinationAddress) {
		LatLng oldDestinationCoords = _tripLocal.DestinationCoords != null ? CoordsHelper.latLngFromString(_tripLocal.DestinationCoords) : null;

		// unpause trip if destination changed
		if((destinationCoords != null && oldDestinationCoords == null)
					|| (destinationCoords == null && oldDestinationCoords != null)
					|| (destinationCoords != null && oldDestinationCoords != null
						&& (destinationCoords.longitude != oldDestinationCoords.longitude || destinationCoords.latitude != oldDestinationCoords.latitude))) {
			_tripLocal.Paused = false;
			_tripLocal.PauseDate = null;
			_tripLocal.PauseReason = null;
		}

		_tripLocal.DestinationCoords = destinationCoords != null ? CoordsHelper.toString(destinationCoords) : null;
		_tripLocal.DestinationAddress = destinationAddress;

		updateGeofence();
		updateNotificationAndEnableLocationUpdates();
		tryUpdateTrip();
		broadcastTripChanged();
	}
	/**
	 * A call with an unchanged mode does nothing; the mode does not affect the geofence or
	 * tracking.
	 */
	public void setTravelMode(String travelMode) {
		if(!_tripLocal.TravelMode.equals(travelMode)) {
			_tripLocal.TravelMode = travelMode;

			tryUpdateTrip();
			broadcastTripChanged();
		}
	}
	/**
	 * Resuming plays the rate-limited sound only if someone is watching.
	 */
	public void setTripPausedByUser(boolean tripPausedByUser) {
		_tripLocal.Paused = tripPausedByUser;
		if(tripPausedByUser) {
			_tripLocal.PauseReason = Trip.PAUSE_REASON_USER;
			_tripLocal.PauseDate = new Date();
		}
		else {
			_tripLocal.PauseReason = null;
			_tripLocal.PauseDate = null;
			if(_observerNumber > 0)
				playSoundNotTooOften();
		}

		updateGeofence();
		updateNotificationAndEnableLocationUpdates();
		tryUpdateTrip();
		broadcastTripChanged();
	}


	// GETTER

	public boolean getTripShared() {
		return _tripShared;
	}
	public int getObserverNumber() {
		return _observerNumber;
	}

	/**
	 * With no local trip, this starts a server fetch and returns null; the trip arrives later
	 * through tripRetrievedFromServer and its broadcast. Otherwise the caller gets a new Trip
	 * object, so its edits don't change the service's copy.
	 */
	public Trip getTripLocal(boolean broadast) {
		if(_tripLocal == null)
			getTripFromServer();
		else {
			if(broadast)
				broadcastTripChanged();

			return _tripLocal != null ? new Trip(_tripLocal) : null;
		}

		return null;
	}

	// SERVER ACTIONS

	private void getTripFromServer() {
		Intent intent = new Intent(this, ProxyService.class);
		intent.putExtra(ProxyService.COMMAND, ProxyService.COMMAND_GET_CURRENT_TRIP);
		startService(intent);
		_tripUpdating = true;
		broadcastTripChanged();
	}
	/**
	 * The fetched trip becomes the persisted server copy and the base of a new local copy.
	 */
	public void tripRetrievedFromServer(Trip trip) {
		_tripOnServer = trip;
		_sharedPreferencesManager.setCurrentTrip(trip);
		_tripLocal = new Trip(trip);
		_tripUpdating = false;
		broadcastTripChanged();
		updateGeofence();
		updateNotificationAndEnableLocationUpdates();
	}
	public void gettingCurrentTripFailed() {
		Intent intent = new Intent(BroadcastMessages.GET_CURRENT_TRIP_FAILED);
		broadcastMessage(intent);
	}

	/**
	 * Any pending retry is cancelled first, so at most one is scheduled. For example, a send at
	 * t=0 and a call at t=10s gives a postponed retry that fires at t=40s and sends. Offline,
	 * nothing is sent and no timer is set; _tripUpdating stays true, so INTERNET_CONNECTED
	 * retries.
	 */
	public void tryUpdateTrip() {
		if(_tripStopping) {
			Log.d(TAG, "Trip won't be updated, because it is stopping...");
			return;
		}

		if(_timer != null)
			_timer.cancel();

		if(_lastUpdateTripRequest != null && new Date().getTime() - _lastUpdateTripRequest.getTime() < TIME_BETWEEN_UPDATE_ATTEMPTS) {
			Log.d(TAG, "Trip update postponed");
			scheduleTryUpdateTrip();
		}
		else {
			if(isOnline()) {
				_lastUpdateTripRequest = new Date();

				Intent intent = new Intent(this, ProxyService.class);
				intent.putExtra(ProxyService.COMMAND, ProxyService.COMMAND_UPDATE_CURRENT_TRIP);
				intent.putExtra("trip", new Gson().toJson(_tripLocal));
				startService(intent);
			}
		}

		_tripUpdating = true;
		broadcastTripChanged();
	}

	/**
	 * The local trip can change while a request is in flight. If the reply lacks those changes,
	 * the update is sent again, and the 30-second throttle may postpone that send.
	 */
	public void tripUpdated(Trip trip) {
		Log.d(TAG, "tripUpdated(). But is it final version?");
		_tripOnServer = trip;
		_sharedPreferencesManager.setCurrentTrip(trip);

		if(_tripLocal == null)
			Log.e(TAG, "Local trip shouldn't be null here");
		else
			// check if local trip has changes not aware by server
			if(_tripLocal.equalChangingProperties(_tripOnServer)) {
				Log.d(TAG, "Trip updated. It was final version! Success!");
				_tripLocal = new Trip(_tripOnServer);
				_tripUpdating = false;
				broadcastTripChanged();
				updateGeofence();
				updateNotificationAndEnableLocationUpdates();
			}
			else {
				Log.d(TAG, "Trip updated. But it wasn't final version, so update goes again.");
				tryUpdateTrip();
			}
	}
	/**
	 * Failed updates are retried after the 30-second delay unless a stop is pending.
	 */
	public void updatingCurrentTripFailed() {
		Log.d(TAG, "updatingCurrentTripFailed()");
		if(_tripStopping) {
			Log.d(TAG, "Trip won't be updated, because it is stopping...");
			return;
		}

	    scheduleTryUpdateTrip();
	}
	/**
	 * Replaces any pending retry, whether an update or a terminate, with one update retry.
	 */
	private void scheduleTryUpdateTrip() {
		if(_timer != null)
			_timer.cancel();

		_timer = new Timer();
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The retry runs on the main thread, where the trip and the timer are changed.
				_handler.post(new Runnable() {
					@Override
					public void run() {
						tryUpdateTrip();
					}
				});
			}
		}, TIME_BETWEEN_UPDATE_ATTEMPTS);
	}
	/**
	 * The stopping flag is persisted and broadcast before the request, so an offline or
	 * interrupted stop is resent later from onStartCommand or onCreate. Because _tripStopping is
	 * now true, the geofence, notification and tracking are all cleared.
	 */
	public void stopTrip() {
		if(_timer != null)
			_timer.cancel();

		_tripUpdating = false;
		_tripStopping = true;
		_sharedPreferencesManager.setTripStopping(_tripStopping);
		broadcastTripChanged();

		if(isOnline()) {
			Intent intent = new Intent(this, ProxyService.class);
			intent.putExtra(ProxyService.COMMAND, ProxyService.COMMAND_TERMINATE_CURRENT_TRIP);
			startService(intent);
		}

		updateGeofence();
		updateNotificationAndEnableLocationUpdates();
	}
	/**
	 * The server answers a stop with a new trip, which replaces both copies, and sharing is reset.
	 */
	public void tripStopped(Trip newTrip) {
		_tripOnServer = newTrip;
		_sharedPreferencesManager.setCurrentTrip(newTrip);
		_tripShared =false;
		_sharedPreferencesManager.setTripShared(false);
		_tripLocal = new Trip(newTrip);
		_tripUpdating = false;
		_tripStopping = false;
		_sharedPreferencesManager.setTripStopping(_tripStopping);
		broadcastTripChanged();

		updateGeofence();
		updateNotificationAndEnableLocationUpdates();
	}
	/**
	 * Shares _timer with update retries, so a scheduled stop retry replaces any pending update
	 * retry.
	 */
	public void terminatingCurrentTripFailed() {
		if(_timer != null)
			_timer.cancel();

		_timer = new Timer();
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						stopTrip();
					}
				});
			}
		}, TIME_BETWEEN_UPDATE_ATTEMPTS);
	}


	// HELPER

	private void updateNotificationAndEnableLocationUpdates() {
		// Location tracking runs only when the trip is shared, not stopping, present, unpaused,
		// and watched by at least one observer; in every other case it is stopped.
		if(!_tripShared || _tripStopping) {
			_notificationManager.clear();
			_locationManager.stop();
		}
		else {
			_notificationManager.show(_observerNumber, _tripLocal != null && _tripLocal.Paused,
					_tripLocal != null && _tripLocal.PauseReason != null && _tripLocal.PauseReason.equals(Trip.PAUSE_REASON_ARRIVED),
					_tripLocal != null && _tripLocal.PauseReason != null && _tripLocal.PauseReason.equals(Trip.PAUSE_REASON_BATTERY_LOW));

			if(_tripLocal != null && !_tripLocal.Paused && _observerNumber > 0)
				_locationManager.start();
			else
				_locationManager.stop();
		}
	}

	/**
	 * A trip counts as active exactly while the location manager is running.
	 */
	public boolean isTripActive() {
		return _locationManager.isStarted();
	}
	public boolean isTripUpdating(){
		return _tripUpdating;
	}
	public boolean isTripStopping() {
		return _tripStopping;
	}

	private void broadcastMessage(Intent intent) {
		// Send a broadcast that contains the payload. Any Receiver already
		// registered and listening for this payload will be called.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Paused trips, including arrived ones, get no geofence, so the destination cannot fire twice.
	 */
	private void updateGeofence() {
		// register geofence only if trip is shared and destination is set
		if(_tripLocal != null && !_tripLocal.Paused && _tripLocal.DestinationCoords != null && _tripShared && !_tripStopping)
			_locationManager.registerGeofence(CoordsHelper.latLngFromString(_tripLocal.DestinationCoords));
		else
			_locationManager.clearGeofence();
	}
	/**
	 * Geofence events for an already paused trip are ignored. The broadcast comes from
	 * tryUpdateTrip.
	 */
	private void destinationReached() {
		if(_tripLocal != null && !_tripLocal.Paused) {
			_tripLocal.Paused = true;
			_tripLocal.PauseReason = Trip.PAUSE_REASON_ARRIVED;
			_tripLocal.PauseDate = new Date();

			_soundManager.playNotificationSound();

			updateGeofence();
			updateNotificationAndEnableLocationUpdates();
			tryUpdateTrip();
		}
	}
	/**
	 * For example, after a sound at minute 0, a request at minute 3 is skipped and one at minute 5
	 * plays.
	 */
	private void playSoundNotTooOften() {
		if(_lastObserverNumberSoundNotification == null || new Date().getTime() - _lastObserverNumberSoundNotification.getTime() >= TIME_BETWEEN_NOTIFICATIONOS) {
			_soundManager.playNotificationSound();
		    _lastObserverNumberSoundNotification = new Date();
		}
	}
	/**
	 * The extra is null when there is no local trip yet.
	 */
	private void broadcastTripChanged() {
		Intent intent = new Intent(BroadcastMessages.CURRENT_TRIP_CHANGED);
		intent.putExtra("trip", _tripLocal != null ? new Gson().toJson(_tripLocal) : null);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		broadcastMessage(intent);
	}

	// HELPERS

	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
}
