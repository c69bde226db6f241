/* Stand-in for the SignalR Java client (not served here): only the members this app calls, talking HTTP long polling to the hub replacement (stubs/java/hubserver). */
package microsoft.aspnet.signalr.client;

import android.util.Log;

public class Logger {
    public void log(String message) {
        Log.d("SignalR", message);
    }
}
