/* Stand-in for the Crashlytics / Fabric analytics service (not served here): it only logs. */
package io.fabric.sdk.android;

public abstract class Kit {
}
