/*
 * Keeps the running Application instance in a static field when it is created, so static helpers
 * can hand out its context and notification service anywhere in the process.
 */
package net.miratia.onmyway;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

public class OnMyWayApplication extends Application {

    /**
     * Set only in onCreate; both static getters dereference it, so they must not be called before
     * that.
     */
    private static Application _application;

    @Override
    public void onCreate() {
        super.onCreate();
        _application = this;
    }

    public static Context getAppContext() {
        return _application.getApplicationContext();
    }

    public static NotificationManager getNotificationManager() {
        return (NotificationManager)_application.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
