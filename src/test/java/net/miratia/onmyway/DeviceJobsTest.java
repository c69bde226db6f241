/*
 * Tests how the app reacts to device events and place pickers under Robolectric through the Host
 * rule: picker results, GPS fixes, battery broadcasts, a dismissed notification, boot and
 * connectivity changes. Most tests start from Host.start() or from a trip stored in preferences,
 * push one event through Host, then check the local trip in TripService, the on-screen views, the
 * notification, and the hub's copy. The hub's copy is read either from the localhost hub or
 * through a watcher's GET. Waiting goes through host.until or host.settle, because hub replies and
 * recorded service starts arrive later.
 */
package net.miratia.onmyway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.miratia.onmyway.activities.MainActivity;
import net.miratia.onmyway.managers.LocationManager;
import net.miratia.onmyway.managers.SharedPreferencesManager;
import net.miratia.onmyway.models.Location;
import net.miratia.onmyway.models.Trip;
import net.miratia.onmyway.services.TripService;

/** What the device and the pickers drive. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * A fresh Host per test gives each test its own activity and service instances and tears them
     * down afterwards.
     */
    @Rule
    public final Host host = new Host();

    /**
     * The hub keys its stored copy of the trip by the device id kept in shared preferences.
     */
    private static JsonObject hubTrip() {
        return Host.hub().trip(new SharedPreferencesManager().getDeviceId());
    }

    /**
     * Builds the result intent a picker hands back. The autocomplete picker is answered with the
     * same PlacePicker extras.
     */
    private static Intent picked(String name, double latitude, double longitude) {
        return new Intent().putExtra(PlacePicker.EXTRA_NAME, name)
                .putExtra(PlacePicker.EXTRA_LATITUDE, latitude).putExtra(PlacePicker.EXTRA_LONGITUDE, longitude);
    }

    /** Clicks a picker's button and returns the host's result for the picker it started. */
    private void pick(MainActivity activity, int button, String action, int resultCode, Intent result) {
        activity.findViewById(button).performClick();
        // The picker is never shown. The intent it was started with is taken from the shadow and
        // answered directly.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        // receiveResult delivers the answer to onActivityResult for that started intent. settle()
        // then runs the work and service starts that follow from it.
        shadowOf(activity).receiveResult(started, resultCode, result);
        host.settle();
    }

    private static JsonObject lastLocation(String url) throws Exception {
        // Reads the trip's location through the same GET a watcher makes, under the name anna.
        return JsonParser.parseString(Host.watch("GET", url, "anna")).getAsJsonObject();
    }

    /** Whether the trip's watchers see a fix at that latitude, or the last known fix. */
    private static boolean watchersSee(String url, double latitude) {
        // Any failure to reach the hub or parse its answer counts as not yet seen, so until()
        // keeps polling.
        try {
            JsonObject location = lastLocation(url);
            // NaN never equals itself, so callers pass it to ask only whether a last known fix is
            // shown. Any other value must match Latitude exactly.
            return Double.isNaN(latitude) ? location.get("LastKnown").getAsBoolean() : location.get("Latitude").getAsDouble() == latitude;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes a shared trip straight into shared preferences, as an earlier process would have left
     * it, for the boot tests to restore. Passing stopping as true marks a stop that had not
     * finished.
     */
    private static void storeSharedTrip(String key, boolean stopping) {
        Trip trip = new Trip();
        trip.Key = key;
        trip.TravelMode = Trip.TRAVEL_MODE_DRIVING;
        SharedPreferencesManager preferences = new SharedPreferencesManager();
        preferences.setCurrentTrip(trip);
        preferences.setTripShared(true);
        preferences.setTripStopping(stopping);
    }

    // Place pickers

    @Test
    public void searchedPlaceBecomesTheDestinationAndAnErrorChangesNothing() {
        MainActivity activity = host.start();
        pick(activity, R.id.placeButton, "com.google.android.gms.location.places.ui.AUTOCOMPLETE",
                PlaceAutocomplete.RESULT_ERROR, new Intent().putExtra(PlaceAutocomplete.EXTRA_STATUS, "no results"));
        // An error result from autocomplete must leave the destination empty.
        assertNull(host.tripService().getTripLocal(false).DestinationAddress);

        pick(activity, R.id.placeButton, "com.google.android.gms.location.places.ui.AUTOCOMPLETE",
                Activity.RESULT_OK, picked("Old Town Square", 50.0875, 14.4213));
        // A successful pick fills the place button and enables the navigate and clear buttons.
        assertEquals("Old Town Square", StartTest.text(activity, R.id.placeButton));
        assertTrue(StartTest.enabled(activity, R.id.navigateButton));
        assertTrue(StartTest.enabled(activity, R.id.clearDestinationButton));
        assertTrue(host.until(() -> !host.tripService().isTripUpdating()));
        // Once the update finishes, the hub holds the coordinates as "lat,lng" text: 50.0875 and
        // 14.4213 become "50.0875,14.4213".
        assertEquals("50.0875,14.4213", hubTrip().get("DestinationCoords").getAsString());
        assertEquals("Old Town Square", hubTrip().get("DestinationAddress").getAsString());
    }

    @Test
    public void placeOnTheMapUnpausesAChangedDestination() {
        MainActivity activity = host.start();
        host.linkShared();
        // The user pauses the trip before the map pick. The new destination is expected to clear
        // Paused.
        host.tripService().setTripPausedByUser(true);
        pick(activity, R.id.findOnTheMapButton, "com.google.android.gms.location.places.ui.PICK_PLACE",
                Activity.RESULT_OK, picked("Harbour", 54.35, 18.65));
        Trip trip = host.tripService().getTripLocal(false);
        assertEquals("54.35,18.65", trip.DestinationCoords);
        assertFalse(trip.Paused);
        assertEquals("Harbour", StartTest.text(activity, R.id.placeButton));
    }

    @Test
    public void placePickedBeforeTripServiceIsBoundIsSetAfterStartUp() {
        MainActivity activity = host.start();
        activity.findViewById(R.id.findOnTheMapButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Pausing and stopping the activity unbinds TripService. The result therefore arrives
        // while activity.tripService is null and must wait in runAfterTripServiceConnected.
        host.activityController.pause().stop();
        assertNull(activity.tripService);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, picked("Station", 48.14, 11.56));
        assertNotNull(activity.runAfterTripServiceConnected);

        // Restarting binds the service again. The queued action runs once the service is connected
        // and is then cleared.
        host.activityController.restart().start().resume();
        assertTrue(host.until(() -> "48.14,11.56".equals(host.tripService().getTripLocal(false).DestinationCoords)));
        assertNull(activity.runAfterTripServiceConnected);
    }

    // Tracking, low battery and arrival

    @Test
    public void watchedTripSendsFixesWithBatteryToTheHub() throws Exception {
        host.start();
        host.linkShared();
        String url = host.tripService().getTripLocal(false).Url;
        // This fix arrives before anyone watches, so watchers are expected to see it marked
        // LastKnown rather than as a live fix.
        host.fix(51.5, -0.12);
        Host.watch("GET", url, "anna");
        assertTrue(host.until(() -> host.tripService().isTripActive()));
        assertTrue(host.until(() -> watchersSee(url, Double.NaN)));

        // A level of 42% while charging must travel with the next fix, which watchers then see as
        // live, with LastKnown false.
        host.battery(42, true);
        host.fix(51.51, -0.13);
        assertTrue(host.until(() -> watchersSee(url, 51.51)));
        JsonObject location = lastLocation(url);
        assertFalse(location.get("LastKnown").getAsBoolean());
        assertEquals(42, location.get("BatteryLevel").getAsInt());
        assertTrue(location.get("Charging").getAsBoolean());
    }

    @Test
    public void updatesAskedForBeforePlayServicesConnectStartOnceConnected() {
        // Runs LocationManager on its own, with no activity or TripService. Every Location the
        // listener gets is collected, and only the last one is checked.
        List<Location> fixes = new ArrayList<>();
        new LocationManager(fixes::add).start();
        host.fix(52.0, 21.0);
        assertEquals(52.0, fixes.get(fixes.size() - 1).Latitude, 0);
    }

    @Test
    public void lowBatteryPausesTheTripUnlessCharging() throws Exception {
        MainActivity activity = host.start();
        host.linkShared();
        String url = host.tripService().getTripLocal(false).Url;
        Host.watch("GET", url, "anna");
        assertTrue(host.until(() -> host.tripService().isTripActive()));
        // Sounds already played, such as the one for the watcher's arrival, are counted first, so
        // only the sound for the battery pause is checked.
        int sounds = host.soundsPlayed();

        // At 15% while charging the trip keeps tracking, so the fix at 40.0 still reaches
        // watchers.
        host.battery(15, true);
        host.fix(40.0, 3.0);
        assertTrue(host.until(() -> watchersSee(url, 40.0)));

        // At the same level but discharging, the next fix pauses the trip for low battery and
        // plays one sound. That fix is not sent, so watchers still see latitude 40.0.
        host.battery(15, false);
        host.fix(40.1, 3.1);
        Trip trip = host.tripService().getTripLocal(false);
        assertTrue(trip.Paused);
        assertEquals(Trip.PAUSE_REASON_BATTERY_LOW, trip.PauseReason);
        assertEquals(sounds + 1, host.soundsPlayed());
        assertEquals("Paused - battery low", StartTest.text(activity, R.id.statusTextView));
        assertTrue(StartTest.text(activity, R.id.statusDetailsTextView).startsWith("Charge and resume ("));
        assertFalse(host.tripService().isTripActive());
        assertEquals(40.0, lastLocation(url).get("Latitude").getAsDouble(), 0);
    }

    @Test
    public void enteringTheDestinationCirclePausesTheTripAsArrivedOnce() {
        MainActivity activity = host.start();
        host.linkShared();
        host.tripService().setDestination(new com.google.android.gms.maps.model.LatLng(45.0, 7.0), "Piazza");
        // The destination is 45.0,7.0. A fix at 45.01 lies about 1.1 km north and must not count
        // as arrived, while 45.001, about 110 m north, must.
        host.fix(45.01, 7.0);
        assertFalse(host.tripService().getTripLocal(false).Paused);

        host.fix(45.001, 7.0);
        Trip trip = host.tripService().getTripLocal(false);
        assertTrue(trip.Paused);
        assertEquals(Trip.PAUSE_REASON_ARRIVED, trip.PauseReason);
        assertEquals(1, host.soundsPlayed());
        assertTrue(StartTest.text(activity, R.id.statusDetailsTextView).startsWith("Arrived at "));
        assertEquals("Arrived", host.notification().extras.getString(Notification.EXTRA_TITLE));
        // The update waits for the end of the 30 s window that sharing and the destination opened.
        assertTrue(host.until(40000, () -> hubTrip().get("Paused").getAsBoolean()));
        assertEquals("ARRIVED", hubTrip().get("PauseReason").getAsString());

        // A second GEOFENCE_REACHED must not pause the trip again, so the pause date and the
        // single sound stay as they were.
        Date arrived = host.tripService().getTripLocal(false).PauseDate;
        host.app.startService(new Intent(TripService.GEOFENCE_REACHED, null, host.app, TripService.class));
        host.settle();
        assertEquals(arrived, host.tripService().getTripLocal(false).PauseDate);
        assertEquals(1, host.soundsPlayed());
    }

    // Dismissed notification

    @Test
    public void dismissedPausedNotificationStaysHiddenUntilResumed() throws Exception {
        host.start();
        host.linkShared();
        TripService trips = host.tripService();
        trips.setTripPausedByUser(true);
        Notification paused = host.notification();
        // A user pause shows a notification that can be dismissed, not an ongoing one.
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);

        ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        paused.deleteIntent.send();
        host.settle();
        // Changing the watcher count gives the app a reason to redraw the notification. It must
        // still stay hidden after the dismissal.
        trips.setObserverNumber(2);
        assertNull(host.notification());

        // Resuming brings the notification back, and pausing again keeps it shown, so the
        // dismissal lasted only for that one pause.
        trips.setTripPausedByUser(false);
        assertNotNull(host.notification());
        trips.setTripPausedByUser(true);
        assertNotNull(host.notification());
    }

    // Boot

    @Test
    public void bootRestoresTheSharedTripAndItsNotification() {
        storeSharedTrip("boot1", false);

        // Boot arrives as a plain broadcast. settle() delivers the service starts that follow from
        // it.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertEquals("boot1", host.tripService().getTripLocal(false).Key);
        assertEquals("Sharing your trip", host.notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bootRepeatsAStopThatWasInProgress() {
        storeSharedTrip("boot2", true);

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        // The stored stop is repeated straight after boot.
        assertTrue(host.tripService().isTripStopping());
        // With the network up, the repeated stop finishes: sharing ends, a trip with a different
        // key replaces boot2, and no notification is left.
        assertTrue(host.until(() -> !host.tripService().isTripStopping()));
        assertFalse(host.tripService().getTripShared());
        assertFalse("boot2".equals(host.tripService().getTripLocal(false).Key));
        assertNull(host.notification());
    }

    // Network changes

    @Test
    public void networkLossDisconnectsAndItsReturnReconnectsAndRepeatsThePendingStop() {
        host.start();
        host.linkShared();
        String deviceId = new SharedPreferencesManager().getDeviceId();
        String key = host.tripService().getTripLocal(false).Key;
        assertTrue(Host.hub().connected(deviceId));

        // setOnline(false) removes the active network and sends CONNECTIVITY_ACTION, which reaches
        // NetworkChangeReceiver and makes ProxyService disconnect.
        host.setOnline(false);
        assertTrue(host.until(() -> !Host.hub().connected(deviceId)));
        // Stopping while offline leaves the trip in the stopping state and leaves the old key at
        // the hub.
        host.tripService().stopTrip();
        host.settle();
        assertTrue(host.tripService().isTripStopping());
        assertEquals(key, hubTrip().get("Key").getAsString());

        // The network's return starts both services. ProxyService reconnects and TripService
        // repeats the stop, which ends with a new key at the hub.
        host.setOnline(true);
        assertTrue(host.until(() -> !host.tripService().isTripStopping()));
        assertFalse(key.equals(hubTrip().get("Key").getAsString()));
        assertTrue(Host.hub().connected(deviceId));
    }
}
