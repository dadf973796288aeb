package app.ui.model;

/**
 * Kind of the active network.
 */
public enum NetworkType {
    WIFI,
    MOBILE,
    NONE
}
