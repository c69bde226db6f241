package net.miratia.onmyway.services.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import net.miratia.onmyway.managers.SharedPreferencesManager;
import net.miratia.onmyway.messages.BroadcastMessages;
import net.miratia.onmyway.services.ProxyService;

/**
 * Gets the push token and hands it to ProxyService, which sends it to the hub and broadcasts the
 * outcome. When no token can be had, the sent flag is cleared and the failure is broadcast here.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";
    private static final String SCOPE = "GCM";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getPackageName(), SCOPE);
            Log.d(TAG, "token received");
            Intent proxyService = new Intent(this, ProxyService.class);
            proxyService.putExtra(ProxyService.COMMAND, ProxyService.COMMAND_REGISTER_DEVICE);
            proxyService.putExtra("token", token);
            startService(proxyService);
        } catch (IOException e) {
            Log.e(TAG, "getting the token failed: " + e.getMessage());
            new SharedPreferencesManager().setGcmTokenSent(false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BroadcastMessages.GCM_REGISTRATION_FAILED));
        }
    }
}
