/*
 * Holds the name of this package's custom permission for receiving push messages.
 */
package pl.quanenex.uwielbiam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "pl.quanenex.uwielbiam.permission.C2D_MESSAGE";
    }
}
