package net.miratia.onmyway;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import hubserver.HubServer;
import net.miratia.onmyway.activities.MainActivity;
import net.miratia.onmyway.services.ProxyService;
import net.miratia.onmyway.services.TripService;

/**
 * Does Android's part under Robolectric, as the system would: bound services are real
 * (robolectric.bindRealServices), each recorded start is handed to the service's real instance,
 * permissions are granted and the Play services package is installed. It also runs the hub
 * replacement on localhost and points the app at it.
 */
public class Host extends ExternalResource {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static HubServer hub = startHub(0);

    public Application app;
    private ShadowApplication _shadowApp;
    private final Map<Class<?>, ServiceController<? extends Service>> _started = new HashMap<>();
    private final List<ActivityController<MainActivity>> _activities = new ArrayList<>();
    private ServiceConnection _tripServiceConnection;
    public ActivityController<MainActivity> activityController;
    private final List<ShadowMediaPlayer> _players = new ArrayList<>();
    private NetworkInfo _network;
    private TripService _tripService;
    private int _startId;

    private static HubServer startHub(int port) {
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            HubServer server = new HubServer(port);
            System.setProperty("onmyway.hub", server.url());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static HubServer hub() {
        return hub;
    }

    /** Stops the hub, so it can't be reached until hubUp(). */
    public static void hubDown() {
        hub.stop();
    }

    public static void hubUp() {
        hub = startHub(Integer.parseInt(hub.url().replaceAll(".*:", "")));
    }

    @Override
    protected void before() {
        app = RuntimeEnvironment.getApplication();
        _shadowApp = shadowOf(app);
        PackageInfo info = new PackageInfo();
        info.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        _shadowApp.grantPermissions(LOCATION);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> _players.add(shadow));
        battery(80, false);
    }

    /** The sticky battery broadcast that the device keeps. */
    public void battery(int percent, boolean charging) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** A GPS fix, as the device's receiver makes it. */
    public void fix(double latitude, double longitude) {
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // A fix comes after the interval that the location request asks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    /** How often a sound has started playing. */
    public int soundsPlayed() {
        int started = 0;
        for (ShadowMediaPlayer player : _players)
            if (player.getState() == ShadowMediaPlayer.State.STARTED || player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
                started++;
        return started;
    }

    public void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (_network == null)
            _network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(online ? _network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The trip notification (id 1), or null when none shows. */
    public Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** A watcher opening (GET) or leaving (DELETE) a trip's Url, as a browser would. */
    public static String watch(String method, String url, String watcher) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url + "?watcher=" + watcher).openConnection();
        http.setRequestMethod(method);
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            http.disconnect();
        }
    }

    /** Ends what the test started, as the system would when the app's process goes. */
    @Override
    protected void after() {
        for (ActivityController<MainActivity> controller : _activities)
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        for (ServiceController<? extends Service> controller : _started.values())
            controller.destroy();
        if (_tripServiceConnection != null)
            app.unbindService(_tripServiceConnection);
        shadowOf(Looper.getMainLooper()).idle();
        // The support library keeps one LocalBroadcastManager per process; the next test is a new process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    public void removePlayServices() {
        shadowOf(app.getPackageManager()).removePackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
    }

    public void denyPermissions() {
        _shadowApp.denyPermissions(LOCATION);
    }

    /** Opens the app from the launcher and waits until start-up has loaded the trip. */
    public MainActivity start() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        if (!until(() -> activity.tripService != null && activity.tripService.getTripLocal(false) != null))
            throw new AssertionError("start-up did not finish");
        // Start-up asks for the trip more than once; the later answers come in until it is quiet.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 500) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            settle();
            if (busy || deliverStarts())
                quietSince = System.currentTimeMillis();
            sleep(20);
        }
        return activity;
    }

    /** What the share chooser does once a target is picked: LINK_SHARED to TripService. */
    public void linkShared() {
        app.startService(new Intent(TripService.LINK_SHARED, null, app, TripService.class));
        if (!until(() -> !tripService().isTripUpdating()))
            throw new AssertionError("the shared trip did not reach the hub");
    }

    public MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        _activities.add(controller);
        activityController = controller;
        settle();
        return controller.get();
    }

    /** Runs posted work and recorded service starts until nothing is left. */
    public void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (deliverStarts());
    }

    /** Settles repeatedly, while the hub and worker threads answer, until the condition holds. */
    public boolean until(BooleanSupplier condition) {
        return until(20000, condition);
    }

    public boolean until(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            settle();
            if (condition.getAsBoolean())
                return true;
            sleep(20);
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean deliverStarts() {
        boolean any = false;
        Intent intent;
        while ((intent = _shadowApp.getNextStartedService()) != null) {
            any = true;
            ComponentName component = intent.getComponent();
            if (component.getClassName().equals(TripService.class.getName())) {
                tripService().onStartCommand(intent, 0, ++_startId);
            } else {
                service(component.getClassName()).withIntent(intent).startCommand(0, ++_startId);
            }
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String className) {
        try {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(className);
            ServiceController<? extends Service> controller = _started.get(serviceClass);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass).create();
                // ProxyService lives on; the push and registration services end after each start.
                if (serviceClass == ProxyService.class)
                    _started.put(serviceClass, controller);
            }
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** TripService as the system keeps it: one instance, created when first bound or started. */
    public TripService tripService() {
        if (_tripService == null) {
            _tripServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    _tripService = ((TripService.TripServiceBinder) service).getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    _tripService = null;
                }
            };
            app.bindService(new Intent(app, TripService.class), _tripServiceConnection, Context.BIND_AUTO_CREATE);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return _tripService;
    }
}
