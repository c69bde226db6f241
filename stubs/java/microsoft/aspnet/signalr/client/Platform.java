/* Stand-in for the SignalR Java client (not served here): only the members this app calls, talking HTTP long polling to the hub replacement (stubs/java/hubserver). */
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

/** Long polling over HttpURLConnection needs nothing from the platform component. */
public class Platform {
    public static void loadPlatformComponent(AndroidPlatformComponent component) {
    }
}
