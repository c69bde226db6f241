/*
 * Tests what reaches the device from outside: trip updates going to the localhost hub and back,
 * watcher counts, push registration and push messages, and the Connection class on its own. Hub
 * outages come from Host.hubDown and hubUp around the call, with the hub restored in finally so
 * later tests can reach it. Network loss comes from setOnline or from a direct ProxyService
 * command. The Connection tests build their own Connection on the main looper, apart from
 * MainActivity, and check the hub's view of the device by its id.
 */
package net.miratia.onmyway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.miratia.onmyway.activities.MainActivity;
import net.miratia.onmyway.managers.Connection;
import net.miratia.onmyway.managers.IConnectionListener;
import net.miratia.onmyway.managers.IConnectionResultHandler;
import net.miratia.onmyway.managers.SharedPreferencesManager;
import net.miratia.onmyway.models.Trip;
import net.miratia.onmyway.services.ProxyService;
import net.miratia.onmyway.services.TripService;
import net.miratia.onmyway.services.gcm.LocatorGcmListenerService;
import net.miratia.onmyway.services.gcm.LocatorInstanceIDListenerService;

/** What the hub, the push service and Connection drive. */
@RunWith(RobolectricTestRunner.class)
public class HubJobsTest {
    @Rule
    public final Host host = new Host();

    /**
     * The hub keys trips, tokens and connections by this id from shared preferences.
     */
    private static String deviceId() {
        return new SharedPreferencesManager().getDeviceId();
    }

    private static JsonObject hubTrip() {
        return Host.hub().trip(deviceId());
    }

    // Trip updates

    @Test
    public void tripEditGoesToTheHubAndComesBack() {
        host.start();
        TripService trips = host.tripService();
        trips.setTravelMode(Trip.TRAVEL_MODE_WALKING);
        // setTravelMode marks the trip as updating at once, before any hub reply arrives.
        assertTrue(trips.isTripUpdating());
        assertTrue(host.until(() -> !trips.isTripUpdating()));
        assertEquals("WALKING", hubTrip().get("TravelMode").getAsString());
        assertEquals("WALKING", trips.getTripLocal(false).TravelMode);
    }

    @Test
    public void editsInTheWindowAreFoldedIntoTheRetryOfAFailedUpdate() {
        host.start();
        TripService trips = host.tripService();
        // The hub is down for both edits, and settle() runs them while it can't be reached. hubUp
        // then restarts it on the same port, taken from its url.
        Host.hubDown();
        try {
            trips.setTravelMode(Trip.TRAVEL_MODE_WALKING);
            trips.setDestination(new LatLng(52.2297, 21.0122), "Warsaw");
            host.settle();
        } finally {
            Host.hubUp();
        }
        assertTrue(trips.isTripUpdating());
        // Waiting 40 s instead of the default 20 leaves room for the retry. The hub must then hold
        // both edits, showing they were folded into one retry.
        assertTrue(host.until(40000, () -> !trips.isTripUpdating()));
        JsonObject trip = hubTrip();
        assertEquals("WALKING", trip.get("TravelMode").getAsString());
        assertEquals("52.2297,21.0122", trip.get("DestinationCoords").getAsString());
    }

    @Test
    public void hubCopyThatDiffersFromTheLocalOneIsSentAgain() {
        host.start();
        TripService trips = host.tripService();
        trips.setTravelMode(Trip.TRAVEL_MODE_WALKING);
        assertTrue(host.until(() -> !trips.isTripUpdating()));

        Trip stale = trips.getTripLocal(false);
        stale.TravelMode = Trip.TRAVEL_MODE_DRIVING;
        // The copy handed in says DRIVING while the local trip says WALKING. The mismatch starts a
        // new update, and the local value is kept.
        trips.tripUpdated(stale);
        assertTrue(trips.isTripUpdating());
        assertEquals("WALKING", trips.getTripLocal(false).TravelMode);

        // A copy equal to the local trip ends the updating state at once, without any settle.
        trips.tripUpdated(trips.getTripLocal(false));
        assertFalse(trips.isTripUpdating());
    }

    @Test
    public void offlineEditIsMarkedUpdatingAndSentWhenTheNetworkReturns() {
        host.start();
        TripService trips = host.tripService();
        // While offline the edit stays marked updating, and the hub keeps DRIVING until the
        // network returns.
        host.setOnline(false);
        trips.setTravelMode(Trip.TRAVEL_MODE_WALKING);
        host.settle();
        assertTrue(trips.isTripUpdating());
        assertEquals("DRIVING", hubTrip().get("TravelMode").getAsString());

        host.setOnline(true);
        assertTrue(host.until(() -> !trips.isTripUpdating()));
        assertEquals("WALKING", hubTrip().get("TravelMode").getAsString());
    }

    // Watchers

    @Test
    public void watchersShowInNotificationAndScreenAndDriveTracking() throws Exception {
        MainActivity activity = host.start();
        host.linkShared();
        TripService trips = host.tripService();
        String url = trips.getTripLocal(false).Url;
        assertFalse(trips.isTripActive());

        // The first watcher plays one sound, shows the notification icon and makes the trip
        // active.
        Host.watch("GET", url, "anna");
        assertTrue(host.until(() -> trips.getObserverNumber() == 1));
        assertEquals("1 person is tracking", StartTest.text(activity, R.id.statusDetailsTextView));
        Notification notification = host.notification();
        assertEquals("1 person is tracking", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.notification, notification.getSmallIcon().getResId());
        assertEquals(1, host.soundsPlayed());
        assertTrue(trips.isTripActive());

        Host.watch("GET", url, "ben");
        Host.watch("GET", url, "carl");
        assertTrue(host.until(() -> trips.getObserverNumber() == 3));
        assertEquals("3 people are tracking", host.notification().extras.getString(Notification.EXTRA_TEXT));
        // DELETE removes each watcher. At zero the icon changes to notification_o and tracking
        // stops.
        for (String watcher : new String[]{"anna", "ben", "carl"})
            Host.watch("DELETE", url, watcher);
        assertTrue(host.until(() -> trips.getObserverNumber() == 0));
        assertEquals("No one is tracking", StartTest.text(activity, R.id.statusDetailsTextView));
        assertEquals(R.mipmap.notification_o, host.notification().getSmallIcon().getResId());
        assertFalse(trips.isTripActive());

        // Back above zero within five minutes: no second sound.
        Host.watch("GET", url, "anna");
        assertTrue(host.until(() -> trips.getObserverNumber() == 1));
        assertEquals(1, host.soundsPlayed());

        // A lost connection resets the count.
        host.app.startService(new Intent(host.app, ProxyService.class).putExtra(ProxyService.COMMAND, ProxyService.INTERNET_DISCONNECTED));
        // The disconnect command alone, with no network change, brings the count back to zero.
        assertTrue(host.until(() -> trips.getObserverNumber() == 0));
        assertFalse(trips.isTripActive());
    }

    @Test
    public void watcherOfAPausedTripPlaysNoSound() throws Exception {
        host.start();
        host.linkShared();
        TripService trips = host.tripService();
        // The trip is paused before anyone watches. The watcher is counted, but no sound plays and
        // tracking stays off.
        trips.setTripPausedByUser(true);
        Host.watch("GET", trips.getTripLocal(false).Url, "anna");
        assertTrue(host.until(() -> trips.getObserverNumber() == 1));
        assertEquals(0, host.soundsPlayed());
        assertFalse(trips.isTripActive());
    }

    // Registration and push

    @Test
    public void hubAsksAnUnregisteredDeviceToRegister() {
        // No activity is started. A bare connect must end with the token stored at the hub and the
        // sent flag set in preferences.
        host.app.startService(new Intent(host.app, ProxyService.class).putExtra(ProxyService.COMMAND, ProxyService.COMMAND_JUST_CONNECT));
        assertTrue(host.until(() -> Host.hub().token(deviceId()) != null));
        assertTrue(new SharedPreferencesManager().gcmTokenSent());
    }

    @Test
    public void pushMessageWakesProxyServiceToConnect() {
        host.start();
        // Disconnects ProxyService without touching the network, so only the push message can
        // bring the connection back.
        host.app.startService(new Intent(host.app, ProxyService.class).putExtra(ProxyService.COMMAND, ProxyService.INTERNET_DISCONNECTED));
        assertTrue(host.until(() -> !Host.hub().connected(deviceId())));

        // Delivered as the push service's receive intent, with the sender and the message as
        // extras.
        host.app.startService(new Intent(GcmListenerService.ACTION_RECEIVE).setClass(host.app, LocatorGcmListenerService.class)
                .putExtra("from", "hub").putExtra("message", "trip watched"));
        assertTrue(host.until(() -> Host.hub().connected(deviceId())));
    }

    @Test
    public void tokenRefreshRegistersTheNewToken() {
        host.start();
        // Start-up has already registered a token. The refresh must replace it at the hub with a
        // different one and set the sent flag again.
        String oldToken = Host.hub().token(deviceId());
        assertNotNull(oldToken);

        host.app.startService(new Intent(InstanceIDListenerService.ACTION_INSTANCE_ID).setClass(host.app, LocatorInstanceIDListenerService.class));
        host.settle();
        assertTrue(host.until(() -> !oldToken.equals(Host.hub().token(deviceId()))));
        assertTrue(host.until(() -> new SharedPreferencesManager().gcmTokenSent()));
    }

    // Connection

    private static class State implements IConnectionListener {
        /**
         * Holds only the latest callback: true after connected(), false after disconnected().
         */
        final AtomicBoolean connected = new AtomicBoolean();

        @Override
        public void connected() {
            connected.set(true);
        }

        @Override
        public void disconnected() {
            connected.set(false);
        }
    }

    @Test
    public void connectionCarriesTheDeviceIdAndWaitsASecondAfterAFailure() throws InterruptedException {
        // Callbacks are posted to the main looper, which until() and settle() idle.
        Connection connection = new Connection(new Handler(Looper.getMainLooper()));
        Host.hubDown();
        try {
            // With the hub stopped, connect() returns false.
            assertFalse(connection.connect());
        } finally {
            Host.hubUp();
        }
        // The hub is back, yet connect() still fails, because a failure holds off new attempts for
        // FAILED_CONNECTION_TIME.
        assertFalse(connection.connect());
        Thread.sleep(Connection.FAILED_CONNECTION_TIME + 100);
        // After that wait plus a 100 ms margin it connects, and the hub records the device id it
        // sent.
        assertTrue(connection.connect());
        assertTrue(Host.hub().connected(deviceId()));
        connection.disconnect();
    }

    @Test
    public void connectThatTimesOutLeavesNoConnectionWhenTheHubAnswersLate() throws InterruptedException {
        Connection connection = new Connection(new Handler(Looper.getMainLooper()));
        // The hub delays its answer by 25 s, so connect() is expected to give up and return false.
        // The delay is reset in finally.
        Host.hub().connectDelay = 25000;
        try {
            assertFalse(connection.connect());
        } finally {
            Host.hub().connectDelay = 0;
        }
        // Three seconds later, the hub's late answer must not have left a connection registered
        // for this device.
        Thread.sleep(3000);
        assertFalse(Host.hub().connected(deviceId()));
    }

    @Test
    public void idleConnectionClosesUnlessTheSustainerKeepsIt() {
        State idle = new State(), sustained = new State();
        Connection idleConnection = new Connection(new Handler(Looper.getMainLooper()));
        Connection sustainedConnection = new Connection(new Handler(Looper.getMainLooper()));
        idleConnection.setListener(idle);
        sustainedConnection.setListener(sustained);
        // A sustainer that returns true must keep this connection open despite inactivity.
        sustainedConnection.setSustainer(() -> true);
        assertTrue(idleConnection.connect());
        assertTrue(sustainedConnection.connect());

        // The wait covers the inactivity limit plus one timer tick and a 5 s margin. By then only
        // the idle connection's listener may have reported disconnected.
        assertTrue(host.until(Connection.INACTIVITY_TIME_BEFORE_DISCONNECTION + Connection.TIMER_INTERVAL + 5000, () -> !idle.connected.get()));
        assertTrue(sustained.connected.get());
        sustainedConnection.disconnect();
    }

    @Test
    public void invocationErrorFromTheHubDropsTheConnection() {
        Connection connection = new Connection(new Handler(Looper.getMainLooper()));
        State state = new State();
        connection.setListener(state);
        AtomicInteger errors = new AtomicInteger();
        // Invoking a method the hub doesn't have must call error() once and drop the connection,
        // which the listener reports.
        connection.invoke("NoSuchMethod", new IConnectionResultHandler<Void>() {
            @Override
            public void done(Void o) {
            }

            @Override
            public void error() {
                errors.incrementAndGet();
            }
        });
        assertTrue(host.until(() -> errors.get() == 1 && !state.connected.get()));
        assertNotEquals(0, errors.get());
    }
}
