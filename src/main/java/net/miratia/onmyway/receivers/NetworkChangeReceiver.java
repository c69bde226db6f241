/*
 * Reads the active network from ConnectivityManager on each connectivity broadcast and turns the
 * result into start commands for the two services. The receiver keeps no state of its own.
 */
package net.miratia.onmyway.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.miratia.onmyway.services.ProxyService;
import net.miratia.onmyway.services.TripService;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Network gone: ProxyService disconnects. Network back: ProxyService reconnects and TripService
     * repeats a pending stop or update.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        Intent proxyService = new Intent(context, ProxyService.class);
        // A null active network, meaning no network at all, counts as disconnected. A network that
        // is still connecting already counts as connected.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            proxyService.putExtra(ProxyService.COMMAND, ProxyService.INTERNET_CONNECTED);
            // TripService is started only on the connected branch. Its command travels as the
            // intent's action rather than as a COMMAND extra.
            context.startService(new Intent(TripService.INTERNET_CONNECTED, null, context, TripService.class));
        } else {
            proxyService.putExtra(ProxyService.COMMAND, ProxyService.INTERNET_DISCONNECTED);
        }
        // ProxyService is started on both branches, after the command extra has been chosen.
        context.startService(proxyService);
    }
}
