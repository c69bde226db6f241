/* Stand-in for the Crashlytics / Fabric analytics service (not served here): it only logs. */
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        Log.d(TAG, "content view: " + event.contentName);
    }

    public void logShare(ShareEvent event) {
        Log.d(TAG, "share");
    }
}
