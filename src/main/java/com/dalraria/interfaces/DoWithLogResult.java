package com.dalraria.interfaces;

/**
 * For callers that only react to a refused log upload (401).
 */
public abstract class DoWithLogResult implements DoWithDiagnosisResult {

    /**
     * Empty by design: the result itself is not used by these callers.
     */
    @Override
    public void doWithDiagnosisResult(boolean isNetNormal, boolean hasDiagnosed) {
    }

    @Override
    public abstract void doCreateChangePassDlg();

    @Override
    public abstract void doLogoutForTokenInvalid();
}
