/*
 * Plain data for one position report with battery state; ProxyService builds it from JSON with
 * Gson and sends it on.
 */
package net.miratia.onmyway.models;

public class Location {

    public double Latitude;
    public double Longitude;
    public double Speed;
    public double Accuracy;
    public double BatteryLevel;
    public boolean Charging;
    public boolean LastKnown;
    public boolean HasBearing;
    public double Bearing;

    public Location() {
    }
}
