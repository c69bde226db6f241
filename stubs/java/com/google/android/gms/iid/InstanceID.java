/* Stand-in for the push service (GCM, not served here): only the members this app calls. */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

/**
 * A token is made once per sender and scope and kept until the push service replaces it;
 * getting one needs a network, as the real service does.
 */
public class InstanceID {
    private final Context _context;
    private final SharedPreferences _tokens;

    private InstanceID(Context context) {
        _context = context.getApplicationContext();
        _tokens = _context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        NetworkInfo network = ((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected())
            throw new IOException("SERVICE_NOT_AVAILABLE");
        String key = authorizedEntity + "|" + scope;
        String token = _tokens.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            _tokens.edit().putString(key, token).apply();
        }
        return token;
    }

    void replaceTokens() {
        _tokens.edit().clear().apply();
    }
}
