package net.miratia.onmyway.services.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import net.miratia.onmyway.managers.SharedPreferencesManager;

public class LocatorInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "LocatorInstanceIDListenerService";

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Mark the token as not sent and let the registration service handle the new one.
        new SharedPreferencesManager().setGcmTokenSent(false);
        // Started only after the flag is cleared, so the registration service sees the refreshed
        // token as not yet sent.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
