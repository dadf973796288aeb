package app.ui.state;

/**
 * Whether a password change request is in flight.
 */
public class ChangePassState {
    public static boolean pending;
}
