/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

/** Like PlacePicker; an error result carries its message in the extra "status". */
public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;
    public static final String EXTRA_STATUS = "status";

    public static Place getPlace(Context context, Intent intent) {
        return PlacePicker.getPlace(context, intent);
    }

    public static Status getStatus(Context context, Intent intent) {
        return new Status(intent.getStringExtra(EXTRA_STATUS));
    }

    public static class IntentBuilder {
        private final int _mode;

        public IntentBuilder(int mode) {
            _mode = mode;
        }

        /**
         * Every unavailable result throws the not-available exception here; Play services throws
         * the repairable one when the user can fix it.
         */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return PlacePicker.pickerIntent(activity, "com.google.android.gms.location.places.ui.AUTOCOMPLETE")
                    .putExtra("mode", _mode);
        }
    }
}
