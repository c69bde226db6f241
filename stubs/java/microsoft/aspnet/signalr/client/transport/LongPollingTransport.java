/* Stand-in for the SignalR Java client (not served here): only the members this app calls, talking HTTP long polling to the hub replacement (stubs/java/hubserver). */
package microsoft.aspnet.signalr.client.transport;

import microsoft.aspnet.signalr.client.Logger;

/** The only transport: the connection polls the hub and posts its invocations. */
public class LongPollingTransport {
    public LongPollingTransport(Logger logger) {
    }
}
