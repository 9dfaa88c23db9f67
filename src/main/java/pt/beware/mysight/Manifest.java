/*
 * Holds the custom permission names, each scoped by the application package.
 */
package pt.beware.mysight;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="pt.card4b.mysight.ericeirabus.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="pt.card4b.mysight.ericeirabus.permission.MAPS_RECEIVE";
    }
}
