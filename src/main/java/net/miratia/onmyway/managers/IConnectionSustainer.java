/*
 * Asked on every idle tick; returning true keeps an idle connection open.
 */
package net.miratia.onmyway.managers;

public interface IConnectionSustainer {
    boolean sustain();
}
