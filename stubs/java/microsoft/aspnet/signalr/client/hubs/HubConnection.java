/* Stand-in for the SignalR Java client (not served here): only the members this app calls, talking HTTP long polling to the hub replacement (stubs/java/hubserver). */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.transport.LongPollingTransport;

/**
 * One hub connection over HTTP long polling: POST connect, GET poll (messages from the hub),
 * POST send (an invocation and its answer), POST abort. It can be started again after stop().
 */
public class HubConnection {
    private static final int POLL_TIMEOUT = 30000;

    private final String _url;
    private final Logger _logger = new Logger();
    private final Map<String, HubProxy> _proxies = new HashMap<>();
    private Credentials _credentials;
    private volatile String _connectionId;
    private volatile SignalRFuture<Void> _starting;
    private Runnable _closed, _connected;
    private ErrorCallback _error;
    private MessageReceivedHandler _received;

    public HubConnection(String url) {
        _url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public HubProxy createHubProxy(String hubName) {
        HubProxy proxy = new HubProxy(this, hubName);
        _proxies.put(hubName.toLowerCase(), proxy);
        return proxy;
    }

    public void closed(Runnable handler) { _closed = handler; }
    public void error(ErrorCallback handler) { _error = handler; }
    public void connected(Runnable handler) { _connected = handler; }
    /** This client neither reports a slow connection nor reconnects by itself: these never run. */
    public void connectionSlow(Runnable handler) { }
    public void reconnecting(Runnable handler) { }
    public void reconnected(Runnable handler) { }
    public void received(MessageReceivedHandler handler) { _received = handler; }

    public void setCredentials(Credentials credentials) {
        _credentials = credentials;
    }

    public String getConnectionId() {
        return _connectionId;
    }

    public Logger getLogger() {
        return _logger;
    }

    /**
     * The transport argument is never used: the real SignalR client negotiates with the hub and
     * exchanges messages through the transport passed in, while this stub always makes its own
     * HTTP connect, poll and send requests to the hub replacement's signalr paths.
     */
    public SignalRFuture<Void> start(LongPollingTransport transport) {
        final SignalRFuture<Void> future = new SignalRFuture<>();
        _starting = future;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject answer = JsonParser.parseString(request("POST", "connect", null)).getAsJsonObject();
                    final String id = answer.get("ConnectionId").getAsString();
                    if (_starting != future) {
                        // stop() came first: the hub's late answer is closed at once.
                        request("POST", "abort?connectionId=" + id, null);
                        return;
                    }
                    _connectionId = id;
                    if (_connected != null) _connected.run();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            poll(id);
                        }
                    }, "signalr-poll").start();
                    future.setResult(null);
                } catch (Exception e) {
                    if (_error != null) _error.onError(e);
                    future.triggerError(e);
                }
            }
        }, "signalr-start").start();
        return future;
    }

    /** Cancels a pending start; otherwise does nothing on a connection that is not started. */
    public void stop() {
        _starting = null;
        final String id = _connectionId;
        if (id == null)
            return;
        _connectionId = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request("POST", "abort?connectionId=" + id, null);
                } catch (IOException e) {
                    _logger.log("abort failed: " + e.getMessage());
                }
            }
        }, "signalr-abort").start();
        if (_closed != null) _closed.run();
    }

    private void poll(String id) {
        while (id.equals(_connectionId)) {
            try {
                JsonArray messages = JsonParser.parseString(request("GET", "poll?connectionId=" + id, null)).getAsJsonArray();
                for (JsonElement message : messages) {
                    if (!id.equals(_connectionId))
                        return;
                    onReceived(message);
                    JsonObject call = message.getAsJsonObject();
                    HubProxy proxy = _proxies.get(call.get("H").getAsString().toLowerCase());
                    if (proxy != null)
                        proxy.dispatch(call.get("M").getAsString(), call.getAsJsonArray("A"));
                }
            } catch (Exception e) {
                if (id.equals(_connectionId)) {
                    if (_error != null) _error.onError(e);
                    stop();
                }
                return;
            }
        }
    }

    void onReceived(JsonElement message) {
        if (_received != null)
            _received.onMessageReceived(message);
    }

    /** Sends one hub invocation and answers the hub's reply message. */
    JsonObject send(JsonObject invocation) throws IOException {
        String id = _connectionId;
        if (id == null)
            throw new IOException("the connection is not started");
        return JsonParser.parseString(request("POST", "send?connectionId=" + id, invocation.toString())).getAsJsonObject();
    }

    private String request(String method, String path, String body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(_url + "/signalr/" + path).openConnection();
        http.setRequestMethod(method);
        http.setConnectTimeout(8000);
        http.setReadTimeout(POLL_TIMEOUT);
        if (_credentials != null) {
            Request request = new Request();
            _credentials.prepareRequest(request);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet())
                http.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = http.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK)
            throw new IOException("hub answered " + status + " to " + path);
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        } finally {
            http.disconnect();
        }
    }
}
