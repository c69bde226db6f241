/*
 * Sets the pause-notification-dismissed flag to true through a new SharedPreferencesManager
 * whenever it receives a broadcast, without reading the intent's contents.
 */
package net.miratia.onmyway.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.miratia.onmyway.managers.SharedPreferencesManager;

public class PauseNotificationDismissedReceiver extends BroadcastReceiver {
    public PauseNotificationDismissedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferencesManager spm = new SharedPreferencesManager();
        spm.setPauseNotificationDismissed(true);
    }
}
