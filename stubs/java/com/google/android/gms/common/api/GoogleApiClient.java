/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/** Connects asynchronously on the main looper, succeeding when Play services are installed. */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context _context;
    private final List<ConnectionCallbacks> _callbacks;
    private final List<OnConnectionFailedListener> _failedListeners;
    private boolean _connected;

    private GoogleApiClient(Builder builder) {
        _context = builder._context;
        _callbacks = builder._callbacks;
        _failedListeners = builder._failedListeners;
    }

    public Context getContext() {
        return _context;
    }

    /**
     * Success rests only on the installed package, decided on the main looper; the real client
     * binds to Play services.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_context);
                if (result == ConnectionResult.SUCCESS) {
                    _connected = true;
                    for (ConnectionCallbacks callbacks : _callbacks)
                        callbacks.onConnected(null);
                } else {
                    for (OnConnectionFailedListener listener : _failedListeners)
                        listener.onConnectionFailed(new ConnectionResult(result));
                }
            }
        });
    }

    public boolean isConnected() {
        return _connected;
    }

    public static final class Builder {
        private final Context _context;
        private final List<ConnectionCallbacks> _callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> _failedListeners = new ArrayList<>();

        public Builder(Context context) {
            _context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            _callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            _failedListeners.add(listener);
            return this;
        }

        /**
         * The api is ignored and build needs none, unlike Play services, whose build throws when
         * no API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
