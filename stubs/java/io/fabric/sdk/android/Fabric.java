/* Stand-in for the Crashlytics / Fabric analytics service (not served here): it only logs. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static boolean _initialized;

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits)
            Log.d("Fabric", "kit " + kit.getClass().getSimpleName());
        _initialized = true;
    }

    public static boolean isInitialized() {
        return _initialized;
    }
}
