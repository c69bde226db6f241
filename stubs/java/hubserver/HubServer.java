/*
 * Stand-in for the hub server (hub "device" behind https://hub.example, not to be had here): a
 * small working replacement on this machine, speaking the long-polling protocol of the SignalR
 * stand-in. It keeps each device's trip, push token, last location and the trip's watchers.
 */
package hubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HubServer {
    private static final String HUB = "device";
    private static final String[] CHANGING_PROPERTIES =
            {"TravelMode", "DestinationAddress", "DestinationCoords", "Paused", "PauseDate", "PauseReason"};
    private static final long POLL_WAIT_MS = 10000;

    private static class Device {
        final String id;
        JsonObject trip;
        String token;
        JsonElement lastLocation = JsonNull.INSTANCE;
        final Set<String> watchers = new HashSet<>();

        Device(String id) {
            this.id = id;
        }
    }

    private static class Client {
        final String deviceId;
        final BlockingQueue<JsonObject> messages = new LinkedBlockingQueue<>();

        Client(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    private final HttpServer _server;
    private final Gson _gson = new Gson();
    private final Map<String, Device> _devices = new HashMap<>();
    private final Map<String, String> _tripDevices = new HashMap<>();
    private final Map<String, Client> _clients = new HashMap<>();
    /** How long a connect waits before it is answered, as on a slow server. */
    public volatile long connectDelay;

    public HubServer(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.createContext("/signalr/", this::signalr);
        _server.createContext("/trip/", this::watch);
        _server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    public synchronized String token(String deviceId) {
        Device device = _devices.get(deviceId);
        return device != null ? device.token : null;
    }

    public synchronized boolean connected(String deviceId) {
        for (Client client : _clients.values())
            if (client.deviceId.equals(deviceId)) return true;
        return false;
    }

    public synchronized JsonObject trip(String deviceId) {
        Device device = _devices.get(deviceId);
        return device != null && device.trip != null ? device.trip.deepCopy() : null;
    }

    private void signalr(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/signalr/".length());
        String query = exchange.getRequestURI().getQuery();
        String connectionId = query != null && query.startsWith("connectionId=") ? query.substring(13) : null;
        String deviceId = exchange.getRequestHeaders().getFirst("deviceId");
        switch (path) {
            case "connect": {
                if (deviceId == null) {
                    answer(exchange, 400, "no deviceId");
                    return;
                }
                try {
                    Thread.sleep(connectDelay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                String id = UUID.randomUUID().toString();
                JsonObject reply = new JsonObject();
                reply.addProperty("ConnectionId", id);
                synchronized (this) {
                    Client client = new Client(deviceId);
                    _clients.put(id, client);
                    Device device = device(deviceId);
                    if (device.token == null)
                        client.messages.add(call("RegisterGcmToken"));
                    if (!device.watchers.isEmpty())
                        client.messages.add(call("ObserverNumberChanged", device.watchers.size()));
                }
                answer(exchange, 200, reply.toString());
                return;
            }
            case "poll": {
                Client client;
                synchronized (this) {
                    client = _clients.get(connectionId);
                }
                if (client == null || !client.deviceId.equals(deviceId)) {
                    answer(exchange, 404, "no such connection");
                    return;
                }
                JsonArray messages = new JsonArray();
                try {
                    JsonObject first = client.messages.poll(POLL_WAIT_MS, TimeUnit.MILLISECONDS);
                    if (first != null) {
                        messages.add(first);
                        List<JsonObject> rest = new ArrayList<>();
                        client.messages.drainTo(rest);
                        rest.forEach(messages::add);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                synchronized (this) {
                    if (!_clients.containsKey(connectionId)) {
                        answer(exchange, 404, "connection closed");
                        return;
                    }
                }
                answer(exchange, 200, messages.toString());
                return;
            }
            case "send": {
                JsonObject invocation = JsonParser.parseString(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject reply = new JsonObject();
                reply.add("I", invocation.get("I"));
                synchronized (this) {
                    Client client = _clients.get(connectionId);
                    if (client == null || !client.deviceId.equals(deviceId)) {
                        answer(exchange, 404, "no such connection");
                        return;
                    }
                    String method = invocation.get("M").getAsString();
                    try {
                        reply.add("R", invoke(device(deviceId), method, invocation.getAsJsonArray("A")));
                    } catch (RuntimeException e) {
                        reply.addProperty("E", "There was an error invoking Hub method '" + HUB + "." + method + "'.");
                    }
                }
                answer(exchange, 200, reply.toString());
                return;
            }
            case "abort":
                synchronized (this) {
                    _clients.remove(connectionId);
                }
                answer(exchange, 200, "{}");
                return;
            default:
                answer(exchange, 404, "unknown");
        }
    }

    private JsonElement invoke(Device device, String method, JsonArray args) {
        switch (method + "/" + args.size()) {
            case "GetCurrentTrip/0":
                return currentTrip(device).deepCopy();
            case "UpdateCurrentTrip/1": {
                JsonObject changed = args.get(0).getAsJsonObject();
                JsonObject trip = currentTrip(device);
                for (String property : CHANGING_PROPERTIES) {
                    if (changed.has(property)) trip.add(property, changed.get(property));
                    else trip.remove(property);
                }
                return trip.deepCopy();
            }
            case "TerminateCurrentTrip/0": {
                device.trip = null;
                JsonObject trip = currentTrip(device);
                watchersChanged(device, new HashSet<>());
                return trip.deepCopy();
            }
            case "UpdateLocation/1":
                device.lastLocation = args.get(0).getAsJsonObject();
                return JsonNull.INSTANCE;
            case "RegisterGcmToken/1":
                device.token = args.get(0).getAsString();
                return JsonNull.INSTANCE;
            default:
                throw new IllegalArgumentException(method);
        }
    }

    private JsonObject currentTrip(Device device) {
        if (device.trip == null) {
            String key = UUID.randomUUID().toString().substring(0, 8);
            device.trip = new JsonObject();
            device.trip.addProperty("Key", key);
            device.trip.addProperty("TravelMode", "DRIVING");
            device.trip.addProperty("Paused", false);
            device.trip.addProperty("Url", url() + "/trip/" + key);
            device.lastLocation = JsonNull.INSTANCE;
            _tripDevices.put(key, device.id);
        }
        return device.trip;
    }

    /** A watcher opens the trip's Url (GET, answered with the last location) and leaves (DELETE). */
    private void watch(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring("/trip/".length());
        String query = exchange.getRequestURI().getQuery();
        String watcher = query != null && query.startsWith("watcher=") ? query.substring(8) : exchange.getRemoteAddress().toString();
        String location;
        synchronized (this) {
            Device device = _devices.get(_tripDevices.get(key));
            if (device == null || device.trip == null || !key.equals(device.trip.get("Key").getAsString())) {
                answer(exchange, 404, "no such trip");
                return;
            }
            Set<String> watchers = new HashSet<>(device.watchers);
            if (exchange.getRequestMethod().equals("DELETE")) watchers.remove(watcher);
            else watchers.add(watcher);
            watchersChanged(device, watchers);
            location = device.lastLocation.toString();
        }
        answer(exchange, 200, location);
    }

    private void watchersChanged(Device device, Set<String> watchers) {
        if (watchers.equals(device.watchers))
            return;
        device.watchers.clear();
        device.watchers.addAll(watchers);
        for (Client client : _clients.values())
            if (client.deviceId.equals(device.id))
                client.messages.add(call("ObserverNumberChanged", watchers.size()));
    }

    private Device device(String deviceId) {
        return _devices.computeIfAbsent(deviceId, Device::new);
    }

    private JsonObject call(String method, Object... args) {
        JsonObject message = new JsonObject();
        message.addProperty("H", HUB);
        message.addProperty("M", method);
        message.add("A", _gson.toJsonTree(args));
        return message;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
