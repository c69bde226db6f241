/*
 * Declares a permission name as a string constant inside a nested permission class.
 */
package net.miratia.onmyway;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE =
                "net.example.onmyway.permission.C2D_MESSAGE";
    }
}
