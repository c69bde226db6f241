/*
 * Keeps a SignalR connection to the "device" hub that opens when needed and closes itself when
 * idle. invoke() starts a new thread, which calls connect() and then the hub method, and posts the
 * outcome to the caller's Handler. connect() starts long polling with the stored device id as a
 * header and waits on the start future up to three times, 8 s each. Each success starts a 15 s
 * timer. Its ticks run on the main looper and disconnect once no sustainer keeps the link and 30 s
 * have passed since the last connect() call. connect() and disconnect() share _connectionLock and
 * the volatile _connected flag, and both notify the listener.
 */
package net.miratia.onmyway.managers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.transport.LongPollingTransport;

import net.miratia.onmyway.services.IServerHandler;

public class Connection {

    /**
     * Hub the proxy is created for; invoke() calls methods by name on this hub.
     */
    private static final String HUB_NAME = "device";
    /** The hub's address; the system property onmyway.hub points it elsewhere. */
    private static final String URL = System.getProperty("onmyway.hub", "https://hub.example");
    private static final String TAG = "Connection";
    /**
     * For this many milliseconds after a failed connect, connect() returns false without trying.
     */
    public static final long FAILED_CONNECTION_TIME = 1000;
    /**
     * Delay before the first idle check and period between checks, in milliseconds.
     */
    public static final long TIMER_INTERVAL = 15000;
    /**
     * Idle limit measured from the last connect() call. With 15 s ticks, an idle link closes
     * between 30 and 45 s after that call.
     */
    public static final long INACTIVITY_TIME_BEFORE_DISCONNECTION = 30000;

    private SharedPreferencesManager _sharedPreferencesManager;
    private IConnectionListener _connectionListener;
    private Timer _timer;
    /**
     * Read without the lock on the fast path and read again inside it; volatile makes writes from
     * one thread visible to the others.
     */
    private volatile boolean _connected;
    private HubConnection _connection;
    private HubProxy _proxy;
    /**
     * Timer threads post their ticks here, so timerTick runs on the main thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Set when all three waits fail and cleared by a successful connect; it drives the cool-down.
     */
    private Date _lastConnectingFail = null;
    /**
     * Time of the latest connect() call, which each invoke makes; the idle check measures from
     * here.
     */
    private Date _lastCommunicationAttempt = null;
    /**
     * Handler supplied by the caller; done and error callbacks from invoke are posted to its
     * thread.
     */
    private final Handler _resultHandler;
    /**
     * Read once in the constructor and sent with every request through the credentials set in
     * connect().
     */
    private String _deviceId;
    private final Object _connectionLock = new Object();
    private IConnectionSustainer _connectionSustainer;

    /**
     * Loads the Android platform component before the HubConnection is built. Of the event hooks
     * wired here, only closed and received change state; the others only log.
     */
    public Connection(Handler resultHandler) {
        _resultHandler = resultHandler;
        _sharedPreferencesManager=new SharedPreferencesManager();
        _deviceId=_sharedPreferencesManager.getDeviceId();
        Platform.loadPlatformComponent(new AndroidPlatformComponent());
        _connection = new HubConnection(URL);
        _proxy = _connection.createHubProxy(HUB_NAME);

        // When the library closes the link, disconnect() resets the flag, the timer and the
        // listener. If the flag is already false, it does nothing.
        _connection.closed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "_connection.closed. ConnectionId: " + _connection.getConnectionId());
                disconnect();
            }
        });
        _connection.error(new ErrorCallback() {
            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "_connection.error. ConnectionId: " + _connection.getConnectionId() + " Exception: " + throwable.getMessage());
            }
        });
        _connection.connectionSlow(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "_connection.connectionSlow. ConnectionId: " + _connection.getConnectionId());
            }
        });
        _connection.connected(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "_connection.connected. ConnectionId: " + _connection.getConnectionId());
            }
        });
        _connection.reconnecting(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "_connection.reconnecting. ConnectionId: " + _connection.getConnectionId());
            }
        });
        _connection.reconnected(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "_connection.reconnected. ConnectionId: " + _connection.getConnectionId());
            }
        });
        _connection.received(new MessageReceivedHandler() {
            @Override
            public void onMessageReceived(JsonElement jsonElement) {
                Log.d(TAG, "_connection.received. ConnectionId: " + _connection.getConnectionId() + ", jsonElement: " + jsonElement);
                // Any message whose JSON text holds this hub error phrase drops the connection, so
                // the next connect() starts a new one.
                if (jsonElement.toString().contains("There was an error invoking Hub method '")) {
                    Log.e(TAG, "Connection problem - disconnecting");
                    disconnect();
                }
            }
        });
    }

    /**
     * Hands the handler to the hub proxy, which routes calls from the server to it.
     */
    public void subscribe(IServerHandler serverHandler) {
        _proxy.subscribe(serverHandler);
    }
    public void setListener(IConnectionListener connectionListener) {
        _connectionListener=connectionListener;
    }
    public void setSustainer(IConnectionSustainer sustainer) {
        _connectionSustainer=sustainer;
    }

    /**
     * Returns true if already connected or if a new start succeeds. It returns false during the
     * cool-down or after three failed waits. It can block the calling thread for about 24 s.
     */
    public boolean connect() {
        // Stamped before the cool-down check, so even refused attempts count as activity for the
        // idle check.
        _lastCommunicationAttempt=new Date();
        if (_lastConnectingFail != null) {
            if (new Date().getTime() - _lastConnectingFail.getTime() < FAILED_CONNECTION_TIME) {
                Log.e(TAG, "Connection attemtp not started, because it's just failed");
                return false;
            }
        }
        // The second check inside the lock means that two threads arriving together start only one
        // connection.
        if (!_connected) {
            synchronized (_connectionLock) {
                if (!_connected) {
                    // Adds the device id as a "deviceId" header to each request the connection
                    // prepares.
                    Credentials deviceIdCredentials = new Credentials() {
                        @Override
                        public void prepareRequest(Request request) {
                            request.addHeader("deviceId", _deviceId);
                        }
                    };
                    _connection.setCredentials(deviceIdCredentials);
                    final SignalRFuture<Void> awaitConnection = _connection.start(new LongPollingTransport(_connection.getLogger()));

                    // Each try waits up to 8 s on the same start future. A break on success leaves
                    // the counter above zero, so the check below only fails when no wait
                    // succeeded.
                    int connectingTries = 3;
                    while (connectingTries > 0) {
                        Log.d(TAG, "Connecting. Tries left: " + connectingTries);
                        try {
                            awaitConnection.get(8000, TimeUnit.MILLISECONDS);
                            break;
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Connecting error: " + e.getMessage());
                        } catch (ExecutionException e) {
                            Log.e(TAG, "Connecting error: " + e.getMessage());
                        } catch (TimeoutException e) {
                            Log.e(TAG, "Connecting error: " + e.getMessage());
                        }
                        connectingTries--;
                    }
                    if (connectingTries == 0) {
                        Log.e(TAG, "Connection attempt failed");
                        _lastConnectingFail = new Date();
                        // Stops the start that is still pending, so a late success leaves no
                        // connection open.
                        _connection.stop();
                        return false;
                    }
                    // Success ends the cool-down, so a later failure starts a new one.
                    _lastConnectingFail=null;

                    // Cancels a timer left from an earlier connection so only one idle check runs.
                    if(_timer!=null)
                        _timer.cancel();
                    _timer = new Timer();
                    // The first tick comes TIMER_INTERVAL after connecting, then one every
                    // TIMER_INTERVAL.
                    _timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    timerTick();
                                }
                            });
                        }
                    }, TIMER_INTERVAL, TIMER_INTERVAL);
                    _connected=true;
                    // The listener is called while _connectionLock is held, on the thread that
                    // connected.
                    if(_connectionListener!=null)
                        _connectionListener.connected();
                }
            }
        }
        return _connected;
    }
    /**
     * Cancels the idle timer, stops the hub connection and notifies the listener once per
     * connection. Calls made while disconnected do nothing.
     */
    public void disconnect() {
        if(_connected) {
            synchronized (_connectionLock) {
                if (_connected) {
                    if (_timer != null) {
                        _timer.cancel();
                    }
                    _connection.stop();
                    _connected = false;
                    if(_connectionListener!=null)
                        _connectionListener.disconnected();
                }
            }
        }
    }
    public boolean reconnect() {
        disconnect();
        return connect();
    }

    /**
     * Disconnects when no sustainer keeps the link and the idle limit has passed. For example,
     * with connect() calls at 0 s and 20 s, the tick at 45 s sees 25 s and keeps the link, and the
     * tick at 60 s sees 40 s and closes it.
     */
    private void timerTick() {
        Log.d(TAG, "disconnectTimer checking");
        if(_connected) {
            Date now = new Date();
            // The sustainer is asked first, and only if one is set. A true answer keeps the link
            // however long it has been idle.
            if((_connectionSustainer==null || !_connectionSustainer.sustain()) && (_lastCommunicationAttempt==null || now.getTime() - _lastCommunicationAttempt.getTime() >= INACTIVITY_TIME_BEFORE_DISCONNECTION)) {
                Log.d(TAG, "_timer disconnecting");
                disconnect();
            }
        }
    }

    /**
     * Calls a hub method whose result is typed as Void.
     */
    public void invoke(final String method, final IConnectionResultHandler handler, final Object... args) {
        invoke(Void.class, method, handler, args);
    }
    /**
     * Runs on a fresh thread. Results from done, error and cancel, and the error of a failed
     * connect(), are posted to _resultHandler. The handler may be null.
     */
    public <E> void invoke(final Class<E> resultClass, final String method, final IConnectionResultHandler<E> handler, final Object... args) {
        Log.d(TAG, "calling "+method);
        runThread(new Runnable() {
            @Override
            public void run() {
                // connect() blocks this worker thread. If it fails, the handler's error runs and
                // the hub method is never called.
                if (!connect()) {
                    Log.e(TAG, method + " exception: connecting error");
                    if (handler != null) {
                        _resultHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.error();
                            }
                        });
                    }
                } else {
                    // Each outcome callback posts to _resultHandler, so the handler runs on that
                    // Handler's thread and not on the library's.
                    SignalRFuture<E> future = _proxy.invoke(resultClass, method, args);
                    future.done(new Action<E>() {
                        @Override
                        public void run(final E o) throws Exception {
                            Log.d(TAG, method + " done");
                            if (handler != null) {
                                _resultHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.done(o);
                                    }
                                });
                            }
                        }
                    });
                    future.onError(new ErrorCallback() {
                        @Override
                        public void onError(Throwable throwable) {
                            Log.e(TAG, method + " exception: " + throwable.getMessage());
                            if (handler != null) {
                                _resultHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.error();
                                    }
                                });
                            }
                        }
                    });
                    // Cancellation is reported through error(), because the handler interface has
                    // no cancel callback.
                    future.onCancelled(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, method + " cancelled. Error handler calling.");
                            if (handler != null) {
                                _resultHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.error();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts one new thread per call. An exception from the runnable is only logged, so no result
     * handler hears of it.
     */
    private void runThread(final Runnable runnable) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception ex) {
                    Log.e(TAG, "Error during running thread. Message: " + ex.getMessage());
                }
            }
        };
        t.start();
    }
}
