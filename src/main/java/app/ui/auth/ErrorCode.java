package app.ui.auth;

/**
 * Result codes reported by the client's own request code, next to HTTP statuses (0 means success).
 */
public enum ErrorCode {
    UNKNOWNHOST(1001),
    CONNECTERROR(1002),
    JSONERROR(1003),
    TIMEOUT(1004),
    UNKNOWNERROR(1005),
    CHANGE_LOGIN_UI(1006),
    OPEN_BROWSER(1007),
    INVALID_CODE_LENGTH(1008),
    OAUTH2_FAILED(1009),
    NO_RESULT_RETURN_BROWSER(1010),
    INVALID_CODE_CHALLENGE(1011),
    INVALID_STATE_PARAM(1012),
    ORCH_CONFIG_CHAGNE(1013),
    MISSING_PARAM(1014),
    CHECK_VERSION_FAILED(1015),
    CLIENT_VERSION_LOW(1016),
    HAS_ORCH_UPGRADE(1017);

    private final Integer value;

    ErrorCode(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
