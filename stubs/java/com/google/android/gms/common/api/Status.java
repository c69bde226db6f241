/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.common.api;

public class Status {
    private final String _statusMessage;

    public Status(String statusMessage) {
        _statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }
}
