/*
 * String keys for intents: two of them name local broadcasts that ProxyService sends after its
 * token registration succeeds or fails.
 */
package net.miratia.onmyway.messages;

public class BroadcastMessages {

    public static final String GCM_REGISTRATION_COMPLETE = "gcmRegistrationComplete";
    public static final String GCM_REGISTRATION_FAILED = "gcmRegistrationFailed";
    public static final String CURRENT_TRIP_CHANGED = "CURRENT_TRIP_CHANGED";
    public static final String TRIP_MISC_CHANGED = "TRIP_MISC_CHANGED";
    public static final String GET_CURRENT_TRIP_FAILED = "GET_CURRENT_TRIP_FAILED ";

}
