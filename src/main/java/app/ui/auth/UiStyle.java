package app.ui.auth;

/**
 * Layout of the login screen; the int value travels in the "UIStyle" intent extra.
 */
public enum UiStyle {
    CUSTOMER_UI(0),
    USERNAME_ONLY_UI(1),
    MIX_THIRD_PART_UI(2),
    MIX_USER_NAME_UI(3);

    private final int value;

    UiStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives CUSTOMER_UI.
     */
    public static UiStyle fromValue(int value) {
        for (UiStyle style : values()) {
            if (style.value == value) {
                return style;
            }
        }
        return CUSTOMER_UI;
    }
}
