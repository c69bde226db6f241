/*
 * Drives MainActivity under Robolectric through the Host rule and checks what each screen control
 * and notification action leads to: share intents, dialogs, the trip's state in TripService, the
 * trip the hub stores and the ongoing notification. The click and press helpers call host.settle
 * after each tap so the next assert sees what the tap set off, while host.until polls a condition
 * for slower work such as a hub update or a retried stop. gps sets the shadow LocationManager's
 * GPS provider before start, which decides whether sharing asks about location first. Each test
 * starts or launches its own activity through a fresh rule.
 */
package net.miratia.onmyway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.miratia.onmyway.activities.MainActivity;
import net.miratia.onmyway.managers.SharedPreferencesManager;
import net.miratia.onmyway.models.Trip;
import net.miratia.onmyway.services.TripService;

/** The main screen's controls and the notification's actions. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own Host; the app, the
     * trip service, the hub and the notification are all reached through it.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Sets whether the shadow LocationManager reports the GPS provider as enabled; with false,
     * tapping share opens the location dialog instead of sharing.
     */
    private void gps(boolean enabled) {
        shadowOf((LocationManager) host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /**
     * Reads the key the hub holds for this device's id, so tests can compare it with the local key
     * before and after a stop.
     */
    private static String hubKey() {
        return Host.hub().trip(new SharedPreferencesManager().getDeviceId()).get("Key").getAsString();
    }

    /**
     * Settling after the click lets its follow-up work finish before the caller asserts on the
     * screen or the service.
     */
    private void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Takes one of the DialogInterface button constants and clicks it on the most recent dialog,
     * which must be an AlertDialog or the cast throws.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    // Share

    @Test
    public void shareSendsTheLinkAndSharesTheTrip() {
        // With GPS on, share goes straight to the send intent and skips the dialog that
        // gpsOffAsksFirst checks.
        gps(true);
        MainActivity activity = host.start();
        // The link is read before sharing so the sent text can be matched exactly.
        String url = activity.tripService.getTripLocal(false).Url;
        click(activity, R.id.fab);
        // No app is registered for text/plain sends here, so the plain ACTION_SEND intent is
        // started rather than a chooser.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Follow my trip live: " + url, sent.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing sets off a hub update; the screen and notification checks below wait until it
        // has finished.
        assertTrue(host.until(() -> !host.tripService().isTripUpdating()));
        assertEquals("Sharing", StartTest.text(activity, R.id.statusTextView));
        assertTrue(StartTest.enabled(activity, R.id.pauseResumeButton));
        assertTrue(StartTest.enabled(activity, R.id.terminateTripButton));
        // The notification is ongoing while sharing; pausing clears this flag, as the pause test
        // checks.
        assertTrue((host.notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(new SharedPreferencesManager().getTripShared());
    }

    @Test
    public void chooserSharesOnlyWhenATargetIsPicked() throws Exception {
        gps(true);
        MainActivity activity = host.start();
        // Registering one app that handles text/plain sends makes the share button open a chooser
        // instead.
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new android.content.pm.ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "Compose";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
        click(activity, R.id.fab);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Opening the chooser alone does not share the trip.
        assertFalse(host.tripService().getTripShared());

        // The system sends the chooser's IntentSender when the user picks a target.
        IntentSender picked = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Only this send marks the trip shared, so a chooser dismissed without a pick leaves it
        // unshared; the change is asynchronous, hence until.
        picked.sendIntent(host.app, 0, null, null, null);
        assertTrue(host.until(() -> host.tripService().getTripShared()));
    }

    @Test
    public void gpsOffAsksFirst() {
        // With GPS off, each tap on share opens a dialog; the three passes try its negative,
        // positive and neutral buttons in turn.
        gps(false);
        MainActivity activity = host.start();
        click(activity, R.id.fab);
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(activity, R.id.fab);
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens location settings and leaves the trip unshared.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(host.tripService().getTripShared());

        click(activity, R.id.fab);
        press(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button shares anyway without GPS.
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(host.until(() -> host.tripService().getTripShared()));
    }

    // Share from the notification

    @Test
    public void notificationsShareActionSharesOnceTheTripArrives() throws Exception {
        gps(true);
        host.start();
        host.linkShared();
        // The activity is torn down so the notification action has to start it again.
        host.activityController.pause().stop().destroy();
        // Action index 1 is share; it does not share by itself but starts MainActivity with
        // SHARE_COMMAND.
        host.notification().actions[1].actionIntent.send();
        Intent launched = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.SHARE_COMMAND, launched.getAction());

        // Launching with that intent shares once the trip is available.
        MainActivity activity = host.launch(launched);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Loading the trip again must not share a second time, so no further activity is started.
        host.tripService().getTripLocal(true);
        host.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Navigate and clear

    @Test
    public void navigateStartsMapsWhenItCanAndClearRemovesTheDestination() {
        MainActivity activity = host.start();
        activity.tripService.setDestination(new LatLng(50.0, 14.0), "Castle");
        host.settle();
        // No maps app is registered yet, so the navigate button starts nothing.
        click(activity, R.id.navigateButton);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A maps activity with a google.navigation VIEW filter lets the navigate intent resolve.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.apps.maps.Navigation");
        IntentFilter navigation = new IntentFilter(Intent.ACTION_VIEW);
        navigation.addCategory(Intent.CATEGORY_DEFAULT);
        navigation.addDataScheme("google.navigation");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(maps, navigation);
        click(activity, R.id.navigateButton);
        // The uri carries the destination coordinates and the mode letter: d for the trip's mode
        // before any change, w after switching to walking.
        assertEquals("google.navigation:q=50.0,14.0&mode=d", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.tripService.setTravelMode(Trip.TRAVEL_MODE_WALKING);
        host.settle();
        click(activity, R.id.navigateButton);
        assertEquals("google.navigation:q=50.0,14.0&mode=w", shadowOf(activity).getNextStartedActivity().getDataString());

        // Clearing removes the coordinates, resets the place button text and starts a hub update.
        click(activity, R.id.clearDestinationButton);
        assertNull(activity.tripService.getTripLocal(false).DestinationCoords);
        assertEquals("Search for a destination", StartTest.text(activity, R.id.placeButton));
        assertTrue(host.tripService().isTripUpdating());
    }

    // Travel mode

    @Test
    public void travelModeTabsFollowAndSetTheTripsMode() {
        MainActivity activity = host.start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Tab index 1 is walking; selecting it sets the local mode and sends it to the hub.
        tabs.getTabAt(1).select();
        host.settle();
        assertEquals("WALKING", host.tripService().getTripLocal(false).TravelMode);
        assertTrue(host.until(() -> !host.tripService().isTripUpdating()));
        assertEquals("WALKING", Host.hub().trip(new SharedPreferencesManager().getDeviceId()).get("TravelMode").getAsString());

        // A trip from the server with driving moves the selection back to tab 0 without starting
        // an update, so a mode that came from the server is not sent back.
        Trip driving = host.tripService().getTripLocal(false);
        driving.TravelMode = Trip.TRAVEL_MODE_DRIVING;
        host.tripService().tripRetrievedFromServer(driving);
        host.settle();
        assertEquals(0, tabs.getSelectedTabPosition());
        assertFalse(host.tripService().isTripUpdating());
    }

    // Pause and resume

    @Test
    public void pauseAndResumeFromTheScreenAndTheNotification() throws Exception {
        MainActivity activity = host.start();
        host.linkShared();
        // A pause by the user sets PAUSE_REASON_USER and drops the ongoing flag, so the
        // notification can be swiped away.
        click(activity, R.id.pauseResumeButton);
        Trip trip = activity.tripService.getTripLocal(false);
        assertTrue(trip.Paused);
        assertEquals(Trip.PAUSE_REASON_USER, trip.PauseReason);
        assertEquals("Paused", StartTest.text(activity, R.id.statusTextView));
        assertFalse(StartTest.text(activity, R.id.statusDetailsTextView).isEmpty());
        assertEquals("Resume", StartTest.text(activity, R.id.pauseResumeButton));
        assertEquals(0, host.notification().flags & Notification.FLAG_ONGOING_EVENT);

        // A watcher while paused: no sound, no tracking; resuming from the notification plays it.
        Host.watch("GET", trip.Url, "anna");
        // The service counts the watcher even while paused.
        assertTrue(host.until(() -> activity.tripService.getObserverNumber() == 1));
        assertEquals(0, host.soundsPlayed());
        assertFalse(activity.tripService.isTripActive());
        // Action index 0 toggles pause; resuming plays the held-back sound once and starts
        // tracking.
        host.notification().actions[0].actionIntent.send();
        host.settle();
        assertFalse(activity.tripService.getTripLocal(false).Paused);
        assertEquals(1, host.soundsPlayed());
        assertTrue(activity.tripService.isTripActive());
        assertEquals("Pause", StartTest.text(activity, R.id.pauseResumeButton));

        // Pausing again from the notification and resuming from the screen leaves the sound count
        // at 1, so the same watcher is not announced twice.
        host.notification().actions[0].actionIntent.send();
        host.settle();
        assertEquals("Paused", StartTest.text(activity, R.id.statusTextView));
        click(activity, R.id.pauseResumeButton);
        assertEquals("Sharing", StartTest.text(activity, R.id.statusTextView));
        assertEquals(1, host.soundsPlayed());
    }

    // Stop

    @Test
    public void stopAsksThenEndsTheTripAtTheHub() {
        MainActivity activity = host.start();
        host.linkShared();
        String key = hubKey();
        // Stop asks for confirmation; while stopping, the screen shows a progress bar and the
        // share button is disabled.
        click(activity, R.id.terminateTripButton);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Stopping", StartTest.text(activity, R.id.statusTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(StartTest.enabled(activity, R.id.fab));

        assertTrue(host.until(() -> !host.tripService().isTripStopping()));
        // After the stop the hub holds a new key, the local trip takes it on and the notification
        // is removed.
        assertFalse(key.equals(hubKey()));
        assertEquals(hubKey(), activity.tripService.getTripLocal(false).Key);
        assertEquals("Not sharing", StartTest.text(activity, R.id.statusTextView));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertNull(host.notification());
    }

    @Test
    public void failedStopIsRetriedAfterThirtySeconds() {
        host.start();
        host.linkShared();
        String key = hubKey();
        // The hub state is static and shared, so it is restored in finally even when the stop
        // throws.
        Host.hubDown();
        try {
            host.tripService().stopTrip();
            // The condition never holds, so this only waits three seconds for the first stop
            // attempt to fail.
            host.until(3000, () -> false);
        } finally {
            Host.hubUp();
        }
        assertTrue(host.tripService().isTripStopping());
        // The stop stays pending and is tried again once the hub is back; the forty-second limit
        // covers the thirty-second retry delay.
        assertTrue(host.until(40000, () -> !host.tripService().isTripStopping()));
        assertFalse(host.tripService().getTripShared());
        assertFalse(key.equals(host.tripService().getTripLocal(false).Key));
    }

    // Drawer

    @Test
    public void drawerShowsTheVersionAndOpensTheFaq() {
        MainActivity activity = host.start();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertEquals("1.2.2", ((TextView) drawer.getHeaderView(0).findViewById(R.id.versionTextView2)).getText().toString());
        // The FAQ menu item opens the FAQ address in a VIEW intent.
        drawer.getMenu().performIdentifierAction(R.id.nav_faq, 0);
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://faq.example/", faq.getDataString());
    }
}
