/*
 * Receives each location LocationManager builds, with the battery state already attached.
 */
package net.miratia.onmyway.managers;

import net.miratia.onmyway.models.Location;

public interface ILocationMangerListener {
    void locationUpdated(Location location);

}
