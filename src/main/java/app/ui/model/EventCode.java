package app.ui.model;

/**
 * Handler message codes for events; all are 8192 or more, above the connection states.
 */
public enum EventCode {
    FLOWS(8192),
    ALL_DNS_FAIL(8193),
    INVALID_TOKEN(8194),
    INVALID_TOKEN_CHANGE_PASSWORD(8195),
    HEART_BEAT_DISCONNECT(8196),
    HEART_BEAT_RECONNECT(8197);

    private final Integer value;

    EventCode(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
