/* Stand-in for the Crashlytics / Fabric analytics service (not served here): it only logs. */
package com.crashlytics.android.answers;

public class ShareEvent {
}
