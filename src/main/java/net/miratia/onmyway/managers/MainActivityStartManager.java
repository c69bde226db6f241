/*
 * Drives the main activity's startup through an ordered chain of steps: Play services
 * availability, binding TripService, location permissions and one-time GCM token registration,
 * then asks the bound service for the local trip and runs the activity's deferred callback.
 * start() runs from the top each time an asynchronous step completes, whether that is the service
 * connection, a granted permission result or a registration-success broadcast. Each step returns
 * early while it waits and is skipped once satisfied. The activity must forward its lifecycle
 * calls and permission results here, with onCreate first, since it creates the preferences manager
 * and receiver the others use. The manager writes the activity's tripService and
 * runAfterTripServiceConnected fields directly.
 */
package net.miratia.onmyway.managers;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.miratia.onmyway.OnMyWayApplication;
import net.miratia.onmyway.R;
import net.miratia.onmyway.activities.MainActivity;
import net.miratia.onmyway.messages.BroadcastMessages;
import net.miratia.onmyway.services.TripService;
import net.miratia.onmyway.services.gcm.RegistrationIntentService;

public class MainActivityStartManager {
    private static final String TAG = "MainActivityStartMgr";
    private MainActivity _activity;
    private SharedPreferencesManager _sharedPreferencesManager;
    private AlertDialog _gcmAlertDialog;
    private ProgressDialog _gcmProgressDialog;
    private BroadcastReceiver _broadcastReceiver;
    /**
     * Set when registration is started in this manager's lifetime, so later start() calls pass
     * step 3 before the persisted sent flag is true; it stays true after a failure, whose retry
     * goes through registerGcmToken directly.
     */
    private boolean _gcmTokenRequested = false;
    /**
     * Keeps repeated onResume calls from registering the receiver a second time;
     * unregisterReceiver clears it.
     */
    private boolean _isBroadcastReceiverRegistered;
    /**
     * True from the bindService call in start() until onStop unbinds, even while tripService is
     * still null because the connection has not been delivered yet.
     */
    private boolean _tripServiceBound;

    /**
     * Each callback publishes or clears the activity's tripService and re-runs start(), so a
     * connect resumes the chain at the permission step and a disconnect makes start() bind again.
     */
    private ServiceConnection _tripServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            TripService.TripServiceBinder binder = (TripService.TripServiceBinder) service;
            _activity.tripService = binder.getService();
            Log.d(TAG, "TripService connected");
            start();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "TripService disconnected");
            _activity.tripService = null;
            // With tripService now null, start() passes the Play services check and reaches the
            // bind step again.
            start();
        }
    };

    public MainActivityStartManager(MainActivity activity) {
        _activity = activity;
    }

    /**
     * Must run before onStart and onResume: start() reads the preferences manager and
     * registerReceiver uses the receiver created here.
     */
    public void onCreate() {
        _sharedPreferencesManager = new SharedPreferencesManager();

        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The receiver is registered only for these three actions, so no other case can
                // arrive.
                switch (action) {
                    case BroadcastMessages.GCM_REGISTRATION_COMPLETE:
                        gcmRegistrationSucceeded();
                        break;
                    case BroadcastMessages.GCM_REGISTRATION_FAILED:
                        gcmRegistrationFailed();
                        break;
                    case BroadcastMessages.GET_CURRENT_TRIP_FAILED:
                        getCurrentTripFailed();
                        break;
                }
            }
        };
    }

    /**
     * Because onStop clears tripService, every onStart rebinds and walks the whole chain again.
     */
    public void onStart() {
        start();
    }

    /**
     * Unbinds whenever start() has bound, also before the connection has delivered a service.
     * Clearing tripService makes the next onStart() bind again.
     */
    public void onStop() {
        if (_tripServiceBound)
        {
            _activity.unbindService(_tripServiceConnection);
            _tripServiceBound = false;
            _activity.tripService = null;
        }
    }

    /**
     * The receiver listens only while the activity is resumed, so a result broadcast sent while it
     * is paused is not seen here.
     */
    public void onResume() {
        registerReceiver();
    }

    public void onPause() {
        unregisterReceiver();
    }

    private void registerReceiver() {
        if (!_isBroadcastReceiverRegistered) {

            // One registration per action, all with the same receiver object, so the single
            // unregisterReceiver call removes all three.
            LocalBroadcastManager.getInstance(OnMyWayApplication.getAppContext()).registerReceiver(_broadcastReceiver,
                    new IntentFilter(BroadcastMessages.GCM_REGISTRATION_COMPLETE));

            LocalBroadcastManager.getInstance(OnMyWayApplication.getAppContext()).registerReceiver(_broadcastReceiver,
                    new IntentFilter(BroadcastMessages.GCM_REGISTRATION_FAILED));

            LocalBroadcastManager.getInstance(OnMyWayApplication.getAppContext()).registerReceiver(_broadcastReceiver,
                    new IntentFilter(BroadcastMessages.GET_CURRENT_TRIP_FAILED));

            _isBroadcastReceiverRegistered = true;
        }
    }

    /**
     * Runs unconditionally; LocalBroadcastManager ignores a receiver it does not hold, so calling
     * this when not registered does nothing.
     */
    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(OnMyWayApplication.getAppContext()).unregisterReceiver(_broadcastReceiver);
        _isBroadcastReceiverRegistered = false;
    }

    /**
     * Steps that need asynchronous work start it and return; their completion calls start() again,
     * which re-checks the earlier steps and continues from the first unsatisfied one.
     */
    private void start() {
        Log.d(TAG, "start(): started");

        // Nothing in this chain retries after a Play services failure; start() runs again only on
        // a later trigger such as the next onStart.
        if (!checkPlayServices()) {
            Log.d(TAG, "step 0 waiting");
            return;
        }
        else
            Log.d(TAG, "step 0 passed");

        if (_activity.tripService == null) {
            Intent intent = new Intent(_activity, TripService.class);
            // Binding is asynchronous: the chain continues from onServiceConnected, and the flag
            // is set now so onStop can unbind even if the connection never arrives.
            _activity.bindService(intent, _tripServiceConnection, Context.BIND_AUTO_CREATE);
            _tripServiceBound = true;
            Log.d(TAG, "step 1 passed");
            return;
        }
        else
            Log.d(TAG,"step 1 ok -> skipped");

        Log.d(TAG, "step 1 passed");

        // A false result means permissions were just requested; the answer comes back through
        // onRequestPermissionsResult, which re-runs start() only when both are granted.
        if (!checkPermissions()) {
            Log.d(TAG, "step 2 waiting");
            return;
        }
        else
            Log.d(TAG,"step 2 ok -> skipped");

        Log.d(TAG, "step 2 passed");

        // Skipped when an earlier run persisted that the token was sent or this manager already
        // started registration; otherwise registration starts and the chain resumes when
        // GCM_REGISTRATION_COMPLETE reaches gcmRegistrationSucceeded.
        if (_gcmTokenRequested || _sharedPreferencesManager.gcmTokenSent()) {
            Log.d(TAG, "step 3 ok -> skipped");
        } else {
            _gcmTokenRequested = true;
            registerGcmToken();
            Log.d(TAG, "step 3 waiting");
            return;
        }

        Log.d(TAG, "step 3 passed");
        Log.d(TAG, "step 4");

        // Reached only with a bound service, granted permissions and the token step passed.
        _activity.tripService.getTripLocal(true);

        Log.d(TAG, "start(): all steps done");

        // One-shot hook: cleared after running so a later pass through the chain, such as after
        // the next onStart, does not run it again.
        if (_activity.runAfterTripServiceConnected != null) {
            _activity.runAfterTripServiceConnected.run();
            _activity.runAfterTripServiceConnected = null;
            Log.d(TAG, "runAfterTripServiceConnected runned");
        }
    }

    /**
     * Returns true only for SUCCESS; a user-resolvable error also shows the Play services dialog,
     * whose cancellation finishes the activity, while any other error returns false with no UI.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(_activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Dialog errorDialog = apiAvailability.getErrorDialog(_activity, resultCode, 2404);
                errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        _activity.finish();
                    }
                });
                errorDialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Below API 23 permissions are granted at install time, so it returns true; otherwise both
     * fine and coarse location must be granted, and if either is missing both are requested with
     * request code 1.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(OnMyWayApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ||  ActivityCompat.checkSelfPermission(OnMyWayApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                _activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                return false;
            }
        }

        return true;
    }

    /**
     * Handles only request code 1; an empty result array, as from an interrupted request, is
     * ignored with neither retry nor dialog. Example: {GRANTED, DENIED} fails the two-element
     * check and shows the dialog.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    start();
                else
                    showPermissionNeededDialog();
            }
        }
    }

    /**
     * Non-cancelable: OK requests again through checkPermissions, whose answer returns to
     * onRequestPermissionsResult, and Exit finishes the activity.
     */
    private void showPermissionNeededDialog() {
        new AlertDialog.Builder(_activity)
                .setTitle(_activity.getString(R.string.main_activity_permission_needed))
                .setMessage(_activity.getString(R.string.main_activity_this_permission_is_essential))
                .setPositiveButton(_activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        checkPermissions();
                    }
                }).setNegativeButton(_activity.getString(R.string.main_activity_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        _activity.finish();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Covers the activity with a progress dialog while RegistrationIntentService runs; the outcome
     * arrives as one of the two registration broadcasts handled by the receiver.
     */
    private void registerGcmToken() {
        _gcmProgressDialog = ProgressDialog.show(_activity, null, _activity.getString(R.string.main_activity_registering_device));
        _activity.startService(new Intent(OnMyWayApplication.getAppContext(), RegistrationIntentService.class));
    }

    private void gcmRegistrationSucceeded() {
        // The null check covers a broadcast arriving before this manager ever started
        // registration.
        if (_gcmProgressDialog != null) _gcmProgressDialog.dismiss();
        start();
    }

    private void gcmRegistrationFailed() {
        if (_gcmProgressDialog != null) _gcmProgressDialog.dismiss();

        // Prevents stacking a second alert when another failure arrives while one is showing; Try
        // again restarts registration without going through start().
        if (_gcmAlertDialog == null || !_gcmAlertDialog.isShowing()) {
            _gcmAlertDialog = new AlertDialog.Builder(_activity)
                    .setMessage(_activity.getString(R.string.main_activity_cant_connect_to_server))
                    .setPositiveButton(_activity.getString(R.string.main_activity_try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            registerGcmToken();
                        }
                    }).setNegativeButton(_activity.getString(R.string.main_activity_exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            _activity.finish();
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * Opens a new dialog for every failure broadcast; Try again repeats only the trip request on
     * the current tripService rather than rerunning the chain.
     */
    private void getCurrentTripFailed() {
        new AlertDialog.Builder(_activity)
                .setMessage(_activity.getString(R.string.main_activity_cant_connect_to_server))
                .setPositiveButton(_activity.getString(R.string.main_activity_try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        _activity.tripService.getTripLocal(true);
                    }
                }).setNegativeButton(_activity.getString(R.string.main_activity_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        _activity.finish();
                    }
                }).setCancelable(false).show();
    }
}
