/*
 * Gets an invoke result through done(); failed connects, hub errors and cancellations all arrive
 * as error().
 */
package net.miratia.onmyway.managers;

public interface IConnectionResultHandler<E> {
    void done(E o);
    void error();
}
