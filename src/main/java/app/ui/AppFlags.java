/*
 * Holds a single switch, set to true, that chooses between main-screen and drawer-header variants.
 */
package app.ui;

public final class AppFlags {
    public static final Boolean appexFlag = true;
}
