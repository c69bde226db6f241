/* Stand-in for the SignalR Java client (not served here): only the members this app calls, talking HTTP long polling to the hub replacement (stubs/java/hubserver). */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import microsoft.aspnet.signalr.client.SignalRFuture;

/**
 * Invokes hub methods and hands the hub's calls, by method name, to the subscribed object.
 */
public class HubProxy {
    private static final AtomicInteger _invocationIds = new AtomicInteger();
    private final Gson _gson = new Gson();
    private final HubConnection _connection;
    private final String _hubName;
    private Object _handler;

    HubProxy(HubConnection connection, String hubName) {
        _connection = connection;
        _hubName = hubName;
    }

    public void subscribe(Object handler) {
        _handler = handler;
    }

    public <E> SignalRFuture<E> invoke(final Class<E> resultClass, String method, Object... args) {
        final SignalRFuture<E> future = new SignalRFuture<>();
        final JsonObject invocation = new JsonObject();
        invocation.addProperty("H", _hubName);
        invocation.addProperty("M", method);
        invocation.add("A", _gson.toJsonTree(args));
        invocation.addProperty("I", String.valueOf(_invocationIds.incrementAndGet()));
        // Each invocation makes its own blocking round trip on a new thread and treats that reply
        // as its result, whereas the library sends over the connection's transport and matches
        // replies to callbacks by the "I" invocation id.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject reply = _connection.send(invocation);
                    _connection.onReceived(reply);
                    if (reply.has("E"))
                        future.triggerError(new Exception(reply.get("E").getAsString()));
                    else
                        future.setResult(resultClass == Void.class ? null : _gson.fromJson(reply.get("R"), resultClass));
                } catch (Exception e) {
                    future.triggerError(e);
                }
            }
        }, "signalr-invoke").start();
        return future;
    }

    void dispatch(String method, JsonArray args) throws Exception {
        if (_handler == null)
            return;
        for (Method candidate : _handler.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++)
                    values[i] = _gson.fromJson(args.get(i), candidate.getParameterTypes()[i]);
                candidate.setAccessible(true);
                candidate.invoke(_handler, values);
                return;
            }
        }
    }
}
