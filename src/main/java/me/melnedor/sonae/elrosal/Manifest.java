/*
 * Holds the app's own C2D_MESSAGE permission name as a constant.
 */
package me.melnedor.sonae.elrosal;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="me.melnedor.sonae.elrosal.permission.C2D_MESSAGE";
    }
}
