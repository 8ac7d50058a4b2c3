/*
 * Holds the custom C2D_MESSAGE permission name as a constant string.
 */
package client.leash.myleash.com.leash;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "client.leash.myleash.com.leash.permission.C2D_MESSAGE";
    }
}
