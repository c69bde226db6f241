/*
 * Shows the state of a shared trip and turns taps into TripService calls: pause or resume, stop,
 * travel mode, destination, navigation and sharing the trip link. Its only trip state is the
 * latest Trip snapshot in _trip, replaced by a JSON broadcast or by reading the service in
 * onResume, and each change is redrawn through updateGui. The local broadcast receiver is live
 * only between onResume and onPause, so updates missed while paused are caught by that read. While
 * tripService or _trip is null, every control is disabled.
 */
package net.miratia.onmyway.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.miratia.onmyway.OnMyWayApplication;
import net.miratia.onmyway.R;
import net.miratia.onmyway.helpers.TextHelper;
import net.miratia.onmyway.managers.MainActivityStartManager;
import net.miratia.onmyway.messages.BroadcastMessages;
import net.miratia.onmyway.models.Trip;
import net.miratia.onmyway.services.TripService;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * Request codes that tell the two place-picking results apart in onActivityResult; they only
     * need to differ from each other.
     */
    private static final int PLACE_PICKER_REQUEST = 1;
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 2;

    /**
     * Launch action that makes the screen open the share flow once, right after the first trip
     * update arrives; see currentTripUpdated.
     */
    public static final String SHARE_COMMAND = "SHARE_COMMAND";

    /**
     * Assigned from outside this class and null until then; each handler checks it, and updateGui
     * keeps the controls disabled while it is null.
     */
    public TripService tripService;

    /**
     * Set by placeSelected when a place is picked before tripService is available; the stored
     * runnable calls tripService directly, so it must only run once that field is set.
     */
    public Runnable runAfterTripServiceConnected = null;

    private MainActivityStartManager _mainActivityStartManager;

    /**
     * Latest trip snapshot; the screen reads it but never edits it: changes are sent to
     * tripService, and a new snapshot replaces this one on the next broadcast or resume.
     */
    private Trip _trip;

    /**
     * Travel mode names in tab order, so a tab position and a list index mean the same mode in
     * both directions.
     */
    private final ArrayList<String> _travelModes = new ArrayList<>();

    private BroadcastReceiver _broadcastReceiver;
    /**
     * Guards registerReceiver so the receiver is never added twice; unregisterReceiver resets it.
     */
    private boolean _isBroadcastReceiverRegistered;

    private FloatingActionButton _shareButton;

    private TabLayout _travelModeTabLayout;

    private Button _pauseResumeButton;
    private Button _terminateTripButton;
    private Button _placeButton;
    private Button _findOnTheMapButton;
    private Button _clearDestinationButton;
    private Button _navigateButton;

    private ProgressBar _progressBar;

    private TextView _statusTextView;
    private TextView _statusDetailsTextView;

    /**
     * Action the activity was launched with, kept until the first CURRENT_TRIP_CHANGED broadcast
     * consumes it.
     */
    private String _intentCommand = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised before anything else so that the Fabric.isInitialized checks in the share
        // and FAQ paths see it ready.
        Fabric.with(this, new Answers(), new Crashlytics());

        setContentView(R.layout.activity_main_drawer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // One receiver instance is created per activity so the same object is registered in
        // onResume and removed in onPause.
        _broadcastReceiver = broadcastReceiver();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        _shareButton = (FloatingActionButton) findViewById(R.id.fab);
        _shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareButtonClick();
            }
        });

        _pauseResumeButton = (Button) findViewById(R.id.pauseResumeButton);
        _pauseResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseResumeButtonClick();
            }
        });

        _terminateTripButton = (Button) findViewById(R.id.terminateTripButton);
        _terminateTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terminateTripButtonClick();
            }
        });

        _findOnTheMapButton = (Button) findViewById(R.id.findOnTheMapButton);
        _findOnTheMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findOnTheMapButtonClick();
            }
        });

        _clearDestinationButton = (Button) findViewById(R.id.clearDestinationButton);
        _clearDestinationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDestinationButtonClick();
            }
        });

        _navigateButton = (Button) findViewById(R.id.navigateButton);
        _navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateButtonClick();
            }
        });

        _placeButton = (Button) findViewById(R.id.placeButton);
        _placeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the autocomplete overlay; its result returns to onActivityResult under
                    // PLACE_AUTOCOMPLETE_REQUEST_CODE. If Play services cannot build the intent,
                    // both exceptions are caught and the tap does nothing.
                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .build(MainActivity.this);
                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                } catch (GooglePlayServicesRepairableException e) {
                } catch (GooglePlayServicesNotAvailableException e) {
                }
            }
        });

        _statusTextView = (TextView)findViewById(R.id.statusTextView);
        _statusDetailsTextView = (TextView)findViewById(R.id.statusDetailsTextView);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int selectedId = item.getItemId();
                // Only the FAQ entry is handled; it is logged to Answers when Fabric is ready and
                // then opened in a browser.
                if (selectedId == R.id.nav_faq) {
                    if(Fabric.isInitialized()) {
                        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("FAQ"));
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://faq.example/"));
                    startActivity(browserIntent);
                }

                // Returning false leaves the tapped drawer item unmarked as selected.
                return false;
            }
        });

        View header = navigationView.getHeaderView(0);
        ((TextView)header.findViewById(R.id.versionTextView2)).setText("1.2.2");

        _progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        // Hidden until updateGui finds the trip stopping.
        _progressBar.setVisibility(View.GONE);

        // Added in the same order as the tabs below: index 0 is driving and index 1 is walking,
        // which travelModeTabLayoutClick and updateGui both rely on.
        _travelModes.add(Trip.TRAVEL_MODE_DRIVING);
        _travelModes.add(Trip.TRAVEL_MODE_WALKING);

        _travelModeTabLayout = (TabLayout)findViewById(R.id.tabLayout);

        _travelModeTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        _travelModeTabLayout.addTab(_travelModeTabLayout.newTab().setIcon(R.drawable.ic_directions_car));
        _travelModeTabLayout.addTab(_travelModeTabLayout.newTab().setIcon(R.drawable.ic_directions_walk));
        // Only a new selection is acted on; unselect and reselect events are ignored.
        _travelModeTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                travelModeTabLayoutClick();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // _trip is still null here, so this call disables every control until a trip arrives.
        updateGui();

        // The start manager gets this activity, and every lifecycle and permission callback below
        // is forwarded to it.
        _mainActivityStartManager = new MainActivityStartManager(this);
        _mainActivityStartManager.onCreate();

        Intent intent = getIntent();
        // A launch without an action leaves _intentCommand null, so no command runs.
        if(intent != null && intent.getAction() != null) {
            // remember the command the activity was launched with
            _intentCommand = intent.getAction();
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        _mainActivityStartManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        _mainActivityStartManager.onResume();

        // Registered before the trip is read, so a change broadcast after this point is not lost
        // between the read and registration.
        registerReceiver();

        if(tripService != null) {
            // Broadcasts sent while the screen was paused were not received, so the current trip
            // is read directly from the service.
            _trip = tripService.getTripLocal(false);
            updateGui();
        } else {
            Log.d(TAG, "tripService is null onResume");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        _mainActivityStartManager.onPause();

        // Stops broadcast updates while the screen is not in front; onResume reads the trip again
        // to catch up.
        unregisterReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        _mainActivityStartManager.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        _mainActivityStartManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes end in placeSelected on RESULT_OK; a cancelled pick does nothing, and
        // an autocomplete error only logs its status.
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                placeSelected(place);
            }
        } else if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                Log.i(TAG, "Place: " + place.getName());

                placeSelected(place);
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                Log.i(TAG, status.getStatusMessage());
            }
        }
    }

    /**
     * Builds the receiver for both trip broadcasts. CURRENT_TRIP_CHANGED carries the whole trip as
     * JSON in the "trip" extra, which Gson turns back into a Trip; TRIP_MISC_CHANGED carries no
     * trip and only redraws from the snapshot already held.
     */
    private BroadcastReceiver broadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BroadcastMessages.CURRENT_TRIP_CHANGED)) {
                    String tripStr = intent.getStringExtra("trip");
                    currentTripUpdated(new Gson().fromJson(tripStr, Trip.class));
                } else if (action.equals(BroadcastMessages.TRIP_MISC_CHANGED)) {
                    updateGui();
                }
            }
        };
    }

    /**
     * Adds the one receiver once for each of the two actions, each with its own filter; the flag
     * makes repeated calls from onResume do nothing.
     */
    private void registerReceiver() {
        if (!_isBroadcastReceiverRegistered) {
            String[] broadcasts = {
                    BroadcastMessages.TRIP_MISC_CHANGED,
                    BroadcastMessages.CURRENT_TRIP_CHANGED
            };
            for (int i = 0; i < broadcasts.length; i++) {
                LocalBroadcastManager.getInstance(this).registerReceiver(_broadcastReceiver,
                        new IntentFilter(broadcasts[i]));
            }
            _isBroadcastReceiverRegistered = true;
        }
    }

    /**
     * Removes the receiver from all its actions at once and clears the flag so the next onResume
     * registers again.
     */
    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(OnMyWayApplication.getAppContext())
                .unregisterReceiver(_broadcastReceiver);
        _isBroadcastReceiverRegistered = false;
    }

    /**
     * Replaces the snapshot and redraws, then spends the launch command. For example, a launch
     * with action SHARE_COMMAND starts sharing on the first trip update only, because the command
     * is cleared right after; any other action is cleared without effect.
     */
    private void currentTripUpdated(Trip trip) {
        _trip = trip;
        updateGui();
        if(_intentCommand != null) {
            if(_intentCommand.equals(SHARE_COMMAND)) shareButtonClick();
            _intentCommand = null;
        }
    }

    /**
     * Redraws the whole screen from tripService and _trip. With either missing, all controls are
     * disabled. Otherwise status text, place, navigate and clear buttons are set first, the
     * progress bar shows while the trip is stopping, and the controls are enabled only when the
     * trip is not stopping.
     */
    private void updateGui() {
        if (tripService == null || _trip == null) {
            enableGui(false);
        } else {
            updateStatus();
            updatePlaceButton();

            updateNavigateAndClearButton();

            if (tripService.isTripStopping()) {
                _progressBar.setVisibility(View.VISIBLE);
            } else {
                _progressBar.setVisibility(View.GONE);
            }

            // While stopping, enableGui(false) in the else branch disables every control,
            // including any the earlier steps enabled.
            if (!tripService.isTripStopping()) {
                enableGui(true);

                // Brings the tab in line with the trip's mode by comparing the upper-cased name at
                // each index with TravelMode. Selecting a tab fires travelModeTabLayoutClick,
                // which sends the mode to the service, so a tab is selected only when it is not
                // already the current one.
                for (int i = 0; i < _travelModes.size(); i++) {
                    if (_travelModes.get(i).toUpperCase().equals(_trip.TravelMode)) {
                        if (i != _travelModeTabLayout.getSelectedTabPosition()) {
                            TabLayout.Tab tab = _travelModeTabLayout.getTabAt(i);
                            if (!tab.isSelected()) tab.select();
                        }
                        break;
                    }
                }

                if (_trip.Paused) {
                    _pauseResumeButton.setText(R.string.main_activity_resume);
                } else {
                    _pauseResumeButton.setText(R.string.main_activity_pause);
                }

                // Until the trip is shared, pause and stop are disabled again right after
                // enableGui(true), and colorButtons is rerun so their grey text matches.
                if (!tripService.getTripShared()) {
                    _pauseResumeButton.setEnabled(false);
                    _terminateTripButton.setEnabled(false);

                    colorButtons();
                }
            } else {
                enableGui(false);
            }
        }
    }

    /**
     * Switches every control at once and then recolours pause and stop to match.
     */
    private void enableGui(boolean enable) {
        _pauseResumeButton.setEnabled(enable);
        _terminateTripButton.setEnabled(enable);
        _shareButton.setEnabled(enable);

        _travelModeTabLayout.setEnabled(enable);
        // The layout's state does not reach its tabs, which sit in its first child.
        ViewGroup tabStrip = (ViewGroup) _travelModeTabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++)
            tabStrip.getChildAt(i).setEnabled(enable);

        _navigateButton.setEnabled(enable);
        _clearDestinationButton.setEnabled(enable);

        _placeButton.setEnabled(enable);
        _findOnTheMapButton.setEnabled(enable);

        colorButtons();
    }

    /**
     * Only the pause and stop buttons are recoloured here: light grey when disabled, the primary
     * color when enabled. Callers must set the enabled state first.
     */
    private void colorButtons() {
        if(!_pauseResumeButton.isEnabled()) {
            _pauseResumeButton.setTextColor(Color.LTGRAY);
        } else {
            _pauseResumeButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        }

        if(!_terminateTripButton.isEnabled()) {
            _terminateTripButton.setTextColor(Color.LTGRAY);
        } else {
            _terminateTripButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Picks one status in priority order: stopping, then not shared, then paused, then sharing. A
     * trip that is both unshared and paused shows as not sharing.
     */
    private void updateStatus() {
        if (tripService == null || _trip == null) {
            _statusTextView.setText("");
            _statusDetailsTextView.setText("");
        } else {
            if(tripService.isTripStopping()) {
                _statusTextView.setText(R.string.main_activity_stopping);
                _statusTextView.setTextColor(getResources().getColor(R.color.colorStatusNotSharing));
                _statusDetailsTextView.setText(R.string.please_wait);

            } else if (!tripService.getTripShared()) {
                _statusTextView.setText(R.string.main_activity_not_sharing);
                _statusTextView.setTextColor(getResources().getColor(R.color.colorStatusNotSharing));
                _statusDetailsTextView.setText(R.string.main_activity_not_sharing_start);

            } else if (_trip.Paused) {
                if(_trip.PauseReason != null && _trip.PauseReason.equals(Trip.PAUSE_REASON_BATTERY_LOW)) {
                    _statusTextView.setText(R.string.main_activity_paused_battery_low);
                } else {
                    _statusTextView.setText(R.string.main_activity_paused);
                }
                _statusTextView.setTextColor(getResources().getColor(R.color.colorStatusPaused));

                // Without a reason the details line is empty. With one, PauseDate is formatted in
                // the device's time format and worded by reason.
                if (_trip.PauseReason != null) {
                    java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
                    String formattedDateTime = timeFormat.format(_trip.PauseDate);

                    Date now = new Date();
                    // The whole date is compared. For example, a trip paused on the 3rd at 22:10 and
                    // viewed on the 4th, or on the 3rd of the next month, shows "22:10 (date)".
                    if (now.getDate() != _trip.PauseDate.getDate() || now.getMonth() != _trip.PauseDate.getMonth() || now.getYear() != _trip.PauseDate.getYear()) {
                        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                        String pauseDate = dateFormat.format(_trip.PauseDate);
                        formattedDateTime = formattedDateTime + " (" + pauseDate + ")";
                    }

                    // An arrival pause appends the time directly to its text; a low battery pause
                    // puts it in parentheses after the charge-and-resume text, e.g. text +
                    // "(22:10)"; any other reason shows only the time.
                    if (_trip.PauseReason.equals(Trip.PAUSE_REASON_ARRIVED)) {
                        _statusDetailsTextView.setText(getString(R.string.main_activity_paused_arrived_at) + formattedDateTime);

                    } else if (_trip.PauseReason.equals(Trip.PAUSE_REASON_BATTERY_LOW)) {
                        _statusDetailsTextView.setText(getString(R.string.main_activity_paused_charge_and_resume) + "(" + formattedDateTime + ")");
                    } else {
                        _statusDetailsTextView.setText(formattedDateTime);
                    }
                } else {
                    _statusDetailsTextView.setText("");
                }

            } else {
                _statusTextView.setText(R.string.main_activity_sharing);
                _statusTextView.setTextColor(getResources().getColor(R.color.colorStatusSharing));
                // The sharing state shows how many observers the service reports, worded by
                // TextHelper.trackingPeople.
                int observerNumber = tripService.getObserverNumber();
                _statusDetailsTextView.setText(TextHelper.trackingPeople(observerNumber));
            }
        }
    }

    /**
     * With a destination, the button shows its address in black and is enabled. Without one it
     * shows the search label in grey, and its enabled state is left to enableGui.
     */
    private void updatePlaceButton() {
        if (_trip == null || _trip.DestinationAddress == null) {
            _placeButton.setText(R.string.main_activity_search);
            _placeButton.setTextColor(Color.LTGRAY);
        } else {
            _placeButton.setText(_trip.DestinationAddress);
            _placeButton.setTextColor(Color.BLACK);
            _placeButton.setEnabled(true);
        }
    }

    /**
     * Navigate and clear need a destination, so both are greyed and disabled when the trip or its
     * DestinationAddress is null, and enabled in the primary color otherwise.
     */
    private void updateNavigateAndClearButton() {
        if (_trip == null || _trip.DestinationAddress == null) {
            _navigateButton.setTextColor(Color.LTGRAY);
            _navigateButton.setEnabled(false);
            _clearDestinationButton.setTextColor(Color.LTGRAY);
            _clearDestinationButton.setEnabled(false);
        } else {
            _navigateButton.setTextColor(getResources().getColor(R.color.colorPrimary));
            _navigateButton.setEnabled(true);
            _clearDestinationButton.setTextColor(getResources().getColor(R.color.colorPrimary));
            _clearDestinationButton.setEnabled(true);
        }
    }

    private void shareButtonClick() {
        share(false);
    }

    /**
     * Shares the trip link. When forceNoGps is false and GPS is off, checkGps shows a dialog and
     * nothing is sent now; its ignore button calls back here with true to skip the check.
     */
    private void share(boolean forceNoGps) {
        if (forceNoGps || checkGps()) {

            if(Fabric.isInitialized()) {
                Answers.getInstance().logShare(new ShareEvent());
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The message is the message_content string followed directly by the trip's Url.
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.message_content) + _trip.Url);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.message_title));
            sendIntent.setType("text/plain");

            // Tells TripService that the link was shared; it is sent either after a chooser target
            // is picked or right after the send screen is started.
            Intent linkSharedIntent = new Intent(TripService.LINK_SHARED,
                    null,
                    this,
                    TripService.class);

            Log.d(TAG, android.os.Build.MANUFACTURER);

            // On API 22 and newer, with a handler for the send intent and a Build.MANUFACTURER
            // other than the excluded value, a chooser is shown with an IntentSender. Otherwise
            // the send intent opens directly and the service is told at once, whether or not the
            // user finishes sharing.
            if (sendIntent.resolveActivity(getPackageManager()) != null
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    && !android.os.Build.MANUFACTURER.equals("HUAWEI")) {

                // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent across
                // shares, updating it with the current intent.
                PendingIntent pi = PendingIntent.getService(this, 0,
                        linkSharedIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // The system sends pi only once the user picks a target from the chooser, so
                // backing out sends nothing to TripService.
                startActivity(Intent.createChooser(sendIntent,
                        getString(R.string.main_activity_share_link),
                        pi.getIntentSender()));
            } else {
                startActivity(sendIntent);
                startService(linkSharedIntent);
            }
        }
    }

    /**
     * Returns true when the GPS provider is on. Otherwise it shows a dialog that back and outside
     * taps cannot dismiss, and returns false before the user answers.
     */
    private boolean checkGps() {
        final LocationManager manager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );

        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setMessage(getString(R.string.main_activity_gsp_disabled))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.main_activity_enable_gps),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // Opening the location settings does not resume sharing; the
                                    // user has to tap share again afterwards.
                                    Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(callGPSSettingIntent);
                                }
                            });
            alertDialogBuilder.setNeutralButton(getString(R.string.main_activity_ignore_gps),
                    new DialogInterface.OnClickListener(){
                        // Ignore skips the check by calling share with forceNoGps set.
                        public void onClick(DialogInterface dialog, int id){
                            dialog.dismiss();
                            share(true);
                        }
                    });
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stopping needs confirmation. On OK the stop button is disabled at once, before stopTrip, so
     * it cannot be tapped again while the trip stops; updateGui later sets it from the service
     * state.
     */
    private void terminateTripButtonClick() {
        if (tripService != null) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.main_activity_stop_confirmation_title))
                    .setMessage(getString(R.string.main_activity_stop_confirmation_content))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            _terminateTripButton.setEnabled(false);
                            tripService.stopTrip();
                        }})
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }
    }

    /**
     * Asks the service for the opposite of the pause state in the current snapshot; the button
     * text changes only when updateGui runs again with a new snapshot.
     */
    private void pauseResumeButtonClick() {
        if (tripService != null) {
            boolean setPaused = !_trip.Paused;
            tripService.setTripPausedByUser(setPaused);
        }
    }

    /**
     * Maps the selected tab position to its mode through _travelModes, e.g. position 1 sends
     * walking. Without a service, updateGui runs to keep all controls disabled.
     */
    private void travelModeTabLayoutClick() {
        if(tripService != null) {
            int pos = _travelModeTabLayout.getSelectedTabPosition();
            tripService.setTravelMode(_travelModes.get(pos));
        } else {
            Log.d(TAG, "tripService is null travelModeTabLayoutClick");
            updateGui();
        }
    }

    /**
     * Opens the map picker; its result comes back to onActivityResult under PLACE_PICKER_REQUEST.
     * A failure to build the intent only prints the stack trace.
     */
    private void findOnTheMapButtonClick() {
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

        try {
            startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the place's coordinates and name as the destination. Without a service, the update is
     * stored in runAfterTripServiceConnected instead, replacing any earlier stored one, so only
     * the last pick before connection is kept.
     */
    private void placeSelected(final Place place) {
        if(tripService != null) {
            tripService.setDestination(place.getLatLng(), place.getName().toString());
        } else {
            runAfterTripServiceConnected = new Runnable() {
                @Override
                public void run() {
                    tripService.setDestination(place.getLatLng(), place.getName().toString());
                }
            };
            Log.d(TAG, "tripService is null placeSelected");
        }
    }

    private void clearDestinationButtonClick() {
        if(tripService != null) {
            // The clear request is sent as a destination with null coordinates and null name.
            tripService.setDestination(null, null);
        } else {
            Log.d(TAG, "tripService is null clearDestinationButtonClick");
        }
    }

    /**
     * Starts turn-by-turn navigation to the destination in the maps app. Nothing happens without a
     * service, a trip or DestinationCoords.
     */
    private void navigateButtonClick() {
        if(tripService != null) {
            if (_trip != null && _trip.DestinationCoords != null) {
                // The URI is built from the coordinates plus a mode: for example coordinates that
                // print as 1.5,2.5 with driving give google.navigation:q=1.5,2.5&mode=d. An
                // unknown mode is logged and the mode part is left off.
                String uri = "google.navigation:q=" + _trip.DestinationCoords;

                String mode = null;
                if (_trip.TravelMode.equals(Trip.TRAVEL_MODE_DRIVING)) {
                    mode = "d";
                } else if (_trip.TravelMode.equals(Trip.TRAVEL_MODE_WALKING)) {
                    mode = "w";
                } else {
                    Log.e(TAG, "unknkown travel mode");
                }

                if (mode != null) uri += "&mode=" + mode;

                Log.d(TAG, "maps uri: " + uri);

                Uri gmmIntentUri = Uri.parse(uri);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Bound to the maps app package; resolveActivity returns null when no such app can
                // handle it, and then only an error is logged.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    Log.e(TAG, "Maps not installed");
                }
            }
        } else {
            Log.d(TAG, "tripService is null navigateButtonClick");
        }
    }
}
