/*
 * Receives GCM pushes and turns each one into a start request for ProxyService carrying the
 * just-connect command.
 */
package net.miratia.onmyway.services.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import net.miratia.onmyway.services.ProxyService;

public class LocatorGcmListenerService extends GcmListenerService {
    private static final String TAG = "LocatorGcmListenerServ";
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG,"onMessageReceived");
        Intent proxyService = new Intent(this, ProxyService.class);
        // Sender and payload are ignored: every push only wakes ProxyService to connect.
        proxyService.putExtra(ProxyService.COMMAND, ProxyService.COMMAND_JUST_CONNECT);
        // startService creates ProxyService if it is not running, then hands it this intent;
        // repeated pushes each deliver another command.
        startService(proxyService);
    }
}
