/* Stand-in for the Crashlytics / Fabric analytics service (not served here): it only logs. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
