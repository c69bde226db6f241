/*
 * Checks MainActivity's start-up under Robolectric: device registration and the trip load from the
 * hub, and what happens when Play services are missing, permissions are denied, the network is off
 * or the hub can't be reached. Each test changes the environment through the Host rule first, then
 * launches the activity and waits with host.until for the status text or a dialog. The text and
 * enabled helpers are package-visible because ScreenJobsTest uses them too.
 */
package net.miratia.onmyway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.miratia.onmyway.activities.MainActivity;
import net.miratia.onmyway.managers.Connection;
import net.miratia.onmyway.managers.SharedPreferencesManager;

/** Start-up through MainActivityStartManager's steps. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final Host host = new Host();

    /**
     * Casts the view to TextView, so the id must name a text view.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean enabled(MainActivity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    @Test
    public void startRegistersTheDeviceAndShowsTheTripFromTheHub() {
        // Not sharing in the status text marks the end of a successful start-up.
        MainActivity activity = host.launch(new Intent());
        assertTrue(host.until(() -> text(activity, R.id.statusTextView).equals("Not sharing")));

        SharedPreferencesManager preferences = new SharedPreferencesManager();
        // Registration sets the local token flag, and the hub then holds a token and a trip for
        // this device's id.
        assertTrue(preferences.gcmTokenSent());
        assertNotNull(Host.hub().token(preferences.getDeviceId()));
        String key = Host.hub().trip(preferences.getDeviceId()).get("Key").getAsString();
        assertEquals(key, activity.tripService.getTripLocal(false).Key);
        assertEquals("Tap the share button to send your trip link", text(activity, R.id.statusDetailsTextView));
        assertTrue(enabled(activity, R.id.fab));
        assertTrue(enabled(activity, R.id.placeButton));
        // A trip that is not yet shared can't be paused or stopped.
        assertFalse(enabled(activity, R.id.pauseResumeButton));
        assertFalse(enabled(activity, R.id.terminateTripButton));
    }

    @Test
    public void missingPlayServicesShowTheErrorDialogAndCancellingFinishes() {
        // Without the Play services package the error dialog shows and start-up stops before the
        // status is set; cancelling the dialog finishes the activity.
        host.removePlayServices();
        MainActivity activity = host.launch(new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(text(activity, R.id.statusTextView).equals("Not sharing"));
        dialog.cancel();
        host.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionExplainsAsksAgainAndExitFinishes() {
        host.denyPermissions();
        MainActivity activity = host.launch(new Intent());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Two permissions are requested; denying both brings an explanation whose positive button
        // asks again with request code 1.
        assertEquals(2, asked.length);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With one still denied, the negative button of the next dialog finishes the activity.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        host.settle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registrationWithoutNetworkFailsAndTryAgainRegisters() {
        host.setOnline(false);
        MainActivity activity = host.launch(new Intent());
        // Registration fails offline with an AlertDialog and stores no token flag; its positive
        // button tries again once the network is back.
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(new SharedPreferencesManager().gcmTokenSent());

        host.setOnline(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> text(activity, R.id.statusTextView).equals("Not sharing")));
        assertTrue(new SharedPreferencesManager().gcmTokenSent());
    }

    @Test
    public void unreachableHubFailsTheTripLoadAndTryAgainLoadsIt() throws InterruptedException {
        // Marking the token as sent skips registration, so start-up goes straight to the trip
        // load, which fails against the downed hub.
        new SharedPreferencesManager().setGcmTokenSent(true);
        Host.hubDown();
        try {
            MainActivity activity = host.launch(new Intent());
            assertTrue(host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
            assertEquals("", text(activity, R.id.statusTextView));
            Host.hubUp();
            // Try again is pressed only after Connection.FAILED_CONNECTION_TIME plus 100 ms have
            // passed since the hub came back.
            Thread.sleep(Connection.FAILED_CONNECTION_TIME + 100);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(host.until(() -> text(activity, R.id.statusTextView).equals("Not sharing")));
        } finally {
            // Restores the shared hub if the test failed before its own hubUp call.
            if (Host.hub() == null) Host.hubUp();
        }
    }
}
