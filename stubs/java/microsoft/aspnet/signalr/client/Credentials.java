/* Stand-in for the SignalR Java client (not served here): only the members this app calls, talking HTTP long polling to the hub replacement (stubs/java/hubserver). */
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.Request;

public interface Credentials {
    void prepareRequest(Request request);
}
