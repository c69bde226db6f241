/*
 * Trip commands arrive as start intents, and each one is posted to the main-looper handler before
 * it runs against the Connection. Results go back to the bound TripService or out as local
 * broadcasts. Android runs onCreate before any onStartCommand, and onCreate builds the Connection,
 * binds TripService and registers the server handlers, so commands always find a Connection. The
 * observer count is cached in _observerNumber and passed to TripService when the server changes
 * it, on disconnect and when the binding first connects. Each trip request takes _updateTripLock
 * before it is sent and releases it only in its result callback.
 */
package net.miratia.onmyway.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.miratia.onmyway.managers.Connection;
import net.miratia.onmyway.managers.IConnectionListener;
import net.miratia.onmyway.managers.IConnectionResultHandler;
import net.miratia.onmyway.managers.IConnectionSustainer;
import net.miratia.onmyway.managers.SharedPreferencesManager;
import net.miratia.onmyway.messages.BroadcastMessages;
import net.miratia.onmyway.models.Location;
import net.miratia.onmyway.models.Trip;
import net.miratia.onmyway.services.gcm.RegistrationIntentService;

// The service that interacts with the server and with the trip service. It handles the server's calls
// and provides the trip service with functions to work with the server.

public class ProxyService extends Service {

    /**
     * Extra key whose value is one of the command strings below; onStartCommand matches with
     * equals, so values must be exact.
     */
    public static final String COMMAND = "COMMAND";
    public static final String COMMAND_JUST_CONNECT = "COMMAND_JUST_CONNECT";
    public static final String INTERNET_CONNECTED = "INTERNET_CONNECTED";
    public static final String INTERNET_DISCONNECTED = "INTERNET_DISCONNECTED";
    public static final String COMMAND_REGISTER_DEVICE = "COMMAND_REGISTER_DEVICE";
    public static final String COMMAND_GET_CURRENT_TRIP = "COMMAND_GET_CURRENT_TRIP";
    public static final String COMMAND_UPDATE_CURRENT_TRIP = "COMMAND_UPDATE_CURRENT_TRIP";
    public static final String COMMAND_TERMINATE_CURRENT_TRIP = "COMMAND_TERMINATE_CURRENT_TRIP";
    public static final String COMMAND_UPDATE_LOCATION = "COMMAND_UPDATE_LOCATION";

    private static final String TAG = "ProxyService";

    /**
     * Last observer count from the server; it is kept because pushes can arrive before TripService
     * is bound.
     */
    private int _observerNumber = 0;
    /**
     * Commands and server pushes are posted here, so they run on the main thread, where the
     * binding callbacks below also run.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private Connection _connection;
    /**
     * Null until onServiceConnected and again after an unexpected disconnect or onDestroy; each
     * use checks for null first.
     */
    private TripService _tripService = null;
    /**
     * Taken by getCurrentTrip, updateCurrentTrip and terminateCurrentTrip and released only inside
     * their done or error callbacks.
     */
    private final Lock _updateTripLock = new ReentrantLock();
    private SharedPreferencesManager _sharedPreferencesManager;

    public ProxyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused by returning null; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        _sharedPreferencesManager = new SharedPreferencesManager();
        _connection = new Connection(_handler);
        // Reports true only while a bound TripService has an active trip, and false before the
        // binding completes.
        _connection.setSustainer(new IConnectionSustainer() {
            @Override
            public boolean sustain() {
                return _tripService != null && _tripService.isTripActive();
            }
        });

        Intent intent = new Intent(this, TripService.class);
        // BIND_AUTO_CREATE creates TripService if needed; _tripService stays null until
        // onServiceConnected fires later.
        bindService(intent, _tripServiceConnection, Context.BIND_AUTO_CREATE);
        subscribe();
    }

    private void subscribe() {
        // Server calls are reposted to the main handler instead of being handled on the thread
        // that delivers them.
        _connection.subscribe(new IServerHandler() {
            @Override
            public void ObserverNumberChanged(final int number) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        observerNumberChangedHandler(number);
                    }
                });
            }

            @Override
            public void RegisterGcmToken() {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        registerGcmTokenHandler();
                    }
                });
            }
        });

        _connection.setListener(new IConnectionListener() {

            @Override
            public void connected() {
                // observer number will be changed when necessary
            }

            @Override
            public void disconnected() {
                // With no connection, no observer is known, so the count drops to zero and a bound
                // TripService is told.
                _observerNumber = 0;
                if (_tripService != null)
                    _tripService.setObserverNumber(_observerNumber);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand. intent != null: " + (intent != null));
        // A null intent, or one without a COMMAND extra, does nothing.
        if (intent != null) {
            String command = intent.getStringExtra(COMMAND);
            if (command != null) {
                Log.d(TAG, "osStartCommand: " + command);
                if (command.equals(COMMAND_JUST_CONNECT)) {
                    // Each branch posts its work instead of running it inline, so the work runs on
                    // the main thread in the order the commands arrived.
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _connection.connect();
                        }
                    });
                } else if (command.equals(INTERNET_CONNECTED)) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reconnects only if the trip is shared, TripService is bound, and its
                            // local trip exists and is not paused; otherwise the restored network
                            // is left idle.
                            if (_sharedPreferencesManager.getTripShared() &&
                                    _tripService != null) {
                                Trip trip = _tripService.getTripLocal(false);
                                if (trip != null && !trip.Paused)
                                    _connection.reconnect();
                            }
                        }
                    });
                } else if (command.equals(INTERNET_DISCONNECTED)) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _connection.disconnect();
                        }
                    });

                } else if (command.equals(COMMAND_REGISTER_DEVICE)) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The token is read from the "token" extra when the runnable runs; a
                            // missing extra passes null on.
                            registerGcmToken(intent.getStringExtra("token"));
                        }
                    });
                } else if (command.equals(COMMAND_GET_CURRENT_TRIP)) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getCurrentTrip();
                        }
                    });
                } else if (command.equals(COMMAND_UPDATE_CURRENT_TRIP)) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Gson gson = new Gson();
                            // Gson returns null for a missing "trip" extra, and updateCurrentTrip
                            // then receives null; fields absent from the JSON keep their
                            // constructor defaults, for example Paused stays false.
                            Trip trip = gson.fromJson(intent.getStringExtra("trip"), Trip.class);
                            updateCurrentTrip(trip);
                        }
                    });
                } else if (command.equals(COMMAND_UPDATE_LOCATION)) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Gson gson = new Gson();
                            // Same pattern as the trip command: the "location" extra is parsed by
                            // Gson, and a missing extra yields a null location.
                            Location location = gson.fromJson(intent.getStringExtra("location"),
                                    Location.class);
                            updateLocation(location);
                        }
                    });
                } else if (command.equals(COMMAND_TERMINATE_CURRENT_TRIP)) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            terminateCurrentTrip();
                        }
                    });
                } else {
                    // Unrecognized commands are logged and dropped.
                    Log.e(TAG, "Unknown command " + intent.getStringExtra(COMMAND));
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service until
        // another start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        _connection.disconnect();

        // onCreate always binds, so the binding is released even if it never connected.
        unbindService(_tripServiceConnection);
        // Cleared so any callback that arrives after destruction skips TripService.
        _tripService = null;
    }

    private void registerGcmTokenHandler() {
        Log.d(TAG, "registerGcmTokenHandler");
        // Starts RegistrationIntentService when the server asks for the device's push token.
        startService(new Intent(this, RegistrationIntentService.class));
    }

    private void observerNumberChangedHandler(int number) {
        Log.d(TAG, "observerNumberChangedHandler. number: " + number);
        // Cached so that a TripService bound later still gets the count in onServiceConnected.
        _observerNumber = number;
        if (_tripService != null)
            _tripService.setObserverNumber(_observerNumber);
    }

    private void registerGcmToken(String gcmToken) {

        // The outcome is stored in the GcmTokenSent flag and announced by local broadcast; an
        // error sets the flag back to false.
        IConnectionResultHandler<Void> registrationHandler = new IConnectionResultHandler<Void>() {
            @Override
            public void done(Void value) {
                _sharedPreferencesManager.setGcmTokenSent(true);
                broadcastMessage(new Intent(BroadcastMessages.GCM_REGISTRATION_COMPLETE));
            }

            @Override
            public void error() {
                _sharedPreferencesManager.setGcmTokenSent(false);
                broadcastMessage(new Intent(BroadcastMessages.GCM_REGISTRATION_FAILED));
            }
        };
        // The token is the only argument sent to the server method "RegisterGcmToken".
        _connection.invoke("RegisterGcmToken",
                registrationHandler,
                gcmToken);
    }

    public void updateLocation(Location location) {
        // No result handler is passed, so nothing here reacts to the outcome of a location update.
        _connection.invoke("UpdateLocation", null, location);
    }

    private void getCurrentTrip() {
        // The lock is taken before the request and released in done or error, each time inside
        // finally so that an exception thrown by TripService cannot leave it held.
        _updateTripLock.lock();

        IConnectionResultHandler<Trip> tripHandler = new IConnectionResultHandler<Trip>() {
            @Override
            public void done(Trip trip) {
                try {
                    // If TripService is unbound the result is dropped, but the lock is still
                    // released.
                    if (_tripService != null)
                        _tripService.tripRetrievedFromServer(trip);
                } finally {
                    _updateTripLock.unlock();
                }
            }

            @Override
            public void error() {
                try {
                    if (_tripService != null)
                        _tripService.gettingCurrentTripFailed();
                } finally {
                    _updateTripLock.unlock();
                }
            }
        };

        // Trip.class is passed as the expected result type, and no arguments are sent.
        _connection.invoke(Trip.class, "GetCurrentTrip",
                tripHandler);
    }

    private void updateCurrentTrip(Trip trip) {
        // Same lock pattern as getCurrentTrip.
        _updateTripLock.lock();

        IConnectionResultHandler<Trip> tripHandler = new IConnectionResultHandler<Trip>() {
            // This trip parameter shadows the method's argument: done receives the trip the server
            // returns, not the one that was sent.
            @Override
            public void done(Trip trip) {
                try {
                    if (_tripService != null)
                        _tripService.tripUpdated(trip);
                } finally {
                    _updateTripLock.unlock();
                }
            }
            @Override
            public void error() {
                try {
                    if (_tripService != null)
                        _tripService.updatingCurrentTripFailed();
                } finally {
                    _updateTripLock.unlock();
                }
            }
        };

        // The deserialized trip is sent as the single argument.
        _connection.invoke(Trip.class, "UpdateCurrentTrip",
                tripHandler, trip);
    }

    private void terminateCurrentTrip() {
        // Same lock pattern; TripService receives the trip that the server returns for the
        // terminated request.
        _updateTripLock.lock();

        IConnectionResultHandler<Trip> tripHandler = new IConnectionResultHandler<Trip>() {
            @Override
            public void done(Trip trip) {
                try {
                    if (_tripService != null)
                        _tripService.tripStopped(trip);
                } finally {
                    _updateTripLock.unlock();
                }
            }

            @Override
            public void error() {
                try {
                    if (_tripService != null)
                        _tripService.terminatingCurrentTripFailed();
                } finally {
                    _updateTripLock.unlock();
                }
            }
        };

        _connection.invoke(Trip.class, "TerminateCurrentTrip",
                tripHandler);
    }

    private void broadcastMessage(Intent intent) {
        // LocalBroadcastManager delivers only to receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Receives the TripService binding that onCreate requests; onDestroy releases it.
     */
    private ServiceConnection _tripServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to TripService: get its instance from the binder
            TripService.TripServiceBinder binder = (TripService.TripServiceBinder) service;
            _tripService = binder.getService();
            // Replays the cached count, because it may have changed while the bind was in
            // progress.
            _tripService.setObserverNumber(_observerNumber);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the TripService connection is lost unexpectedly, not on a
            // normal unbindService.
            _tripService = null;
        }
    };
}
