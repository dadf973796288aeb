/*
 * Maps each tunnel state to its integer code and back.
 */
package app.ui.model;

/**
 * Tunnel state; the values are the handler message codes below 8192.
 */
public enum ConnectionState {
    DISCONNECTION(0),
    CONNECTING(1),
    CONNECTION(2),
    DISCONNECTING(3);

    private final int value;

    ConnectionState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Does a linear lookup over the four states. Unlike UiStyle.fromValue, an unknown code such as
     * 4 or 8192 throws IllegalArgumentException instead of falling back to a default.
     */
    public static ConnectionState fromInt(int value) {
        for (ConnectionState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown connection state " + value);
    }
}
