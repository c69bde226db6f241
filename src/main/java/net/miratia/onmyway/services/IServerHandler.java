/*
 * Callbacks for calls the server makes; ProxyService reposts both onto the main thread.
 */
package net.miratia.onmyway.services;

public interface IServerHandler {
    void RegisterGcmToken();
    void ObserverNumberChanged(int number);
}
