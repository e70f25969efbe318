/*
 * Holds the app's custom permission name as a string constant.
 */
package dk.jaltator.lilysgarden;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "dk.jaltator.lilysgarden.permission.C2D_MESSAGE";
    }
}
