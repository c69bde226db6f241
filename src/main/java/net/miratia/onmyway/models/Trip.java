/*
 * Data model for a shared trip with public fields, a shallow copy constructor and a null-safe
 * check of the fields that mark a change.
 */
package net.miratia.onmyway.models;

import java.util.Date;

public class Trip {

    public static final String PAUSE_REASON_USER = "USER";
    public static final String PAUSE_REASON_ARRIVED = "ARRIVED";
    public static final String PAUSE_REASON_BATTERY_LOW = "BATTERY_LOW";

    public static final String TRAVEL_MODE_DRIVING = "DRIVING";
    public static final String TRAVEL_MODE_WALKING = "WALKING";

    public String Key;
    public String TravelMode;
    public String DestinationAddress;
    public String DestinationCoords;
    public boolean Paused;
    public Date PauseDate;
    public String PauseReason;
    public Date Expired;
    public String Url;

    public Trip() {
    }

    /**
     * Copies field by field: the Date objects are shared rather than cloned, so changing one
     * trip's PauseDate or Expired also changes the copy.
     */
    public Trip(Trip trip){
        Key = trip.Key;
        TravelMode = trip.TravelMode;
        DestinationAddress = trip.DestinationAddress;
        DestinationCoords = trip.DestinationCoords;
        Paused = trip.Paused;
        PauseDate = trip.PauseDate;
        PauseReason = trip.PauseReason;
        Expired = trip.Expired;
        Url = trip.Url;
    }

    /**
     * Compares only TravelMode, DestinationAddress, DestinationCoords, PauseReason and Paused, so
     * two trips that differ only in Key, PauseDate, Expired or Url count as equal.
     */
    public boolean equalChangingProperties(Trip trip) {
        return compare(TravelMode, trip.TravelMode) &&
                compare(DestinationAddress, trip.DestinationAddress) &&
                compare(DestinationCoords, trip.DestinationCoords) &&
                compare(PauseReason, trip.PauseReason) &&
                Paused == trip.Paused;
    }

    private boolean compare(String v1, String v2) {
        // Two nulls are equal and one null never is: null against "" gives false.
        return (v1 == null && v2 == null) || (v1 != null && v2 != null && v1.equals(v2));
    }
}
