/* Stand-in for the Crashlytics / Fabric analytics service (not served here): it only logs. */
package com.crashlytics.android.answers;

public class ContentViewEvent {
    String contentName;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }
}
