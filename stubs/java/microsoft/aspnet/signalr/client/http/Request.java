/* Stand-in for the SignalR Java client (not served here): only the members this app calls, talking HTTP long polling to the hub replacement (stubs/java/hubserver). */
package microsoft.aspnet.signalr.client.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    private final Map<String, String> _headers = new LinkedHashMap<>();

    public void addHeader(String name, String value) {
        _headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return _headers;
    }
}
