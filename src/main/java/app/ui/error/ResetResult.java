package app.ui.error;

/**
 * Outcome shown by ResetPasswordActivity.showResultDialog.
 */
public enum ResetResult {
    RESET_SUCCESS,
    SMS_lIMIT
}
