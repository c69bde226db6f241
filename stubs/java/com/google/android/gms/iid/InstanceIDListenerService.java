/* Stand-in for the push service (GCM, not served here): only the members this app calls. */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push service starts this with com.google.android.gms.iid.InstanceID when it has replaced
 * the app's token.
 */
public class InstanceIDListenerService extends Service {
    public static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            InstanceID.getInstance(this).replaceTokens();
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
