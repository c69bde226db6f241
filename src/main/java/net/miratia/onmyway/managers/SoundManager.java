/*
 * Plays the app's bundled raw notification sound once through the ringtone API; any exception,
 * including a missing ringtone, is caught and only its stack trace is printed.
 */
package net.miratia.onmyway.managers;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import net.miratia.onmyway.OnMyWayApplication;

public class SoundManager {
    public void playNotificationSound() {
        try {
            Uri notification = Uri.parse("android.resource://" + OnMyWayApplication.getAppContext().getPackageName() + "/raw/notification");
            Ringtone r = RingtoneManager.getRingtone(OnMyWayApplication.getAppContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
