package com.dalraria.enums;

/**
 * Handler message codes sent by the heartbeat; the same numbers as app.ui.model.EventCode.
 */
public enum MessageValue {
    INVALID_TOKEN(8194),
    INVALID_TOKEN_CHANGE_PASSWORD(8195),
    HEART_BEAT_DISCONNECT(8196),
    HEART_BEAT_RECONNECT(8197);

    private final int value;

    MessageValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
