/*
 * Told by Connection after it connects and after it disconnects.
 */
package net.miratia.onmyway.managers;

public interface IConnectionListener {
    void connected();
    void disconnected();
}
