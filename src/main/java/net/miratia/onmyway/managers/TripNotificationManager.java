/*
 * Builds and posts the single trip notification that mirrors the sharing state. While sharing it
 * is ongoing, shows how many people are tracking and offers a pause action; while paused it can be
 * swiped away and offers resume along with an arrived or low-battery message. A persisted flag in
 * SharedPreferencesManager records that the user dismissed a paused notification, suppressing
 * later paused updates until sharing resumes. Buttons send commands to TripService or open
 * MainActivity.
 */
package net.miratia.onmyway.managers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import net.miratia.onmyway.OnMyWayApplication;
import net.miratia.onmyway.R;
import net.miratia.onmyway.activities.MainActivity;
import net.miratia.onmyway.helpers.TextHelper;
import net.miratia.onmyway.receivers.PauseNotificationDismissedReceiver;
import net.miratia.onmyway.services.TripService;

public class TripNotificationManager {
    private NotificationManager _notificationManager;
    private SharedPreferencesManager _sharedPreferencesManager;

    public TripNotificationManager() {
        _notificationManager = OnMyWayApplication.getNotificationManager();
        _sharedPreferencesManager = new SharedPreferencesManager();
    }

    /**
     * cancelAll removes every notification this app has posted, not only the trip notification.
     */
    public void clear() {
        _notificationManager.cancelAll();
    }

    private String text(int textId) {
        return OnMyWayApplication.getAppContext().getResources().getString(textId);
    }

    /**
     * Examples: show(0, false, false, false) posts an ongoing notification with the notification_o
     * icon, the sharing title, trackingPeople(0) text and a pause button; show(3, true, true,
     * false) posts a swipeable one with the pause icon, the arrived title, empty text and a resume
     * button.
     */
    public void show(int observerNumber, boolean paused, boolean arrived, boolean batteryLow) {
        // Any non-paused call clears the dismissed flag so the next pause is shown again; a paused
        // call after the user dismissed one returns before posting anything.
        if (!paused)
            _sharedPreferencesManager.setPauseNotificationDismissed(false);
        else if (_sharedPreferencesManager.pauseNotificationDismissed())
            return;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(OnMyWayApplication.getAppContext());

        notificationBuilder
                .setSmallIcon(paused ? R.drawable.ic_pause : (observerNumber == 0 ? R.mipmap.notification_o : R.mipmap.notification))
                .setColor(Color.argb(255, 0, 157, 211))
                .setContentTitle(paused ? (arrived ? text(R.string.notification_arrived) : (batteryLow ? text(R.string.main_activity_paused_battery_low) : text(R.string.main_activity_paused))) : text(R.string.notification_sharing))
                .setContentText(paused ? (batteryLow ? text(R.string.main_activity_paused_charge_and_resume) : "") : TextHelper.trackingPeople(observerNumber))
                .setOngoing(!paused);

        if (!paused) {
            Intent pauseIntent = new Intent(TripService.COMMAND_PAUSE, null, OnMyWayApplication.getAppContext(), TripService.class);
            // Pause and resume share request code 0 but differ in action, so they are distinct
            // PendingIntents; FLAG_UPDATE_CURRENT reuses an existing one with matching action.
            PendingIntent pausePendingIntent = PendingIntent.getService(OnMyWayApplication.getAppContext(), 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.addAction(R.drawable.ic_pause, text(R.string.main_activity_pause), pausePendingIntent);
        }
        else {
            Intent resumeIntent = new Intent(TripService.COMMAND_RESUME, null, OnMyWayApplication.getAppContext(), TripService.class);
            PendingIntent resumePendingIntent = PendingIntent.getService(OnMyWayApplication.getAppContext(), 0, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.addAction(R.drawable.ic_play_arrow, text(R.string.main_activity_resume), resumePendingIntent);
        }

        // Opens MainActivity with SHARE_COMMAND on top of its parent stack; this PendingIntent
        // backs the share button, and the content intent set with it is replaced further down.
        Intent shareIntent = new Intent(MainActivity.SHARE_COMMAND, null, OnMyWayApplication.getAppContext(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(OnMyWayApplication.getAppContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(shareIntent);
        PendingIntent sharePendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(sharePendingIntent);
        notificationBuilder.addAction(R.drawable.ic_share, text(R.string.notification_share), sharePendingIntent);

        // Fires PauseNotificationDismissedReceiver when the notification is swiped away, which
        // only the non-ongoing paused version allows.
        Intent deleteIntent = new Intent(OnMyWayApplication.getAppContext(), PauseNotificationDismissedReceiver.class);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(OnMyWayApplication.getAppContext(), 0, deleteIntent, 0);
        notificationBuilder.setDeleteIntent(deletePendingIntent);

        // build() takes a snapshot here, so the public version keeps the share content intent
        // rather than the one set below.
        notificationBuilder.setPublicVersion(notificationBuilder.build());

        Intent resultIntent = new Intent(OnMyWayApplication.getAppContext(), MainActivity.class);
        stackBuilder = TaskStackBuilder.create(OnMyWayApplication.getAppContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Replaces the share content intent, so tapping the body opens MainActivity plainly while
        // the share button keeps the share intent.
        notificationBuilder.setContentIntent(resultPendingIntent);

        // The fixed id 1 makes each call replace the previous trip notification instead of adding
        // another.
        _notificationManager.notify(1, notificationBuilder.build());
    }
}
