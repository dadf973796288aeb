package com.dalraria.interfaces;

/**
 * Receives the outcome of a diagnosis run and of its log upload.
 */
public interface DoWithDiagnosisResult {
    void doWithDiagnosisResult(boolean isNetNormal, boolean hasDiagnosed);

    /**
     * The upload was refused because the password must be changed.
     */
    void doCreateChangePassDlg();

    /**
     * The upload was refused because the token is no longer valid.
     */
    void doLogoutForTokenInvalid();
}
