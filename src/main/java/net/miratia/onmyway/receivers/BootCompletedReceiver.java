/*
 * Starts TripService whenever it receives a broadcast; the intent is never read, so every action
 * it is registered for gets the same response.
 */
package net.miratia.onmyway.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.miratia.onmyway.services.TripService;

public class BootCompletedReceiver extends BroadcastReceiver {

    public BootCompletedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, TripService.class));
    }
}
