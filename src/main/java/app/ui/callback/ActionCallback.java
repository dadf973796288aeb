package app.ui.callback;

/**
 * Runs when the user accepts an action offered by a dialog.
 */
public interface ActionCallback {
    void onAction();
}
