package app.ui.state;

/**
 * What the SMS verification dialog holds, so it can be rebuilt after the activity resumes.
 */
public class DialogState {
    public String phoneNumber;
    public String customerId;
    public String username;
    public String url;
    public String password;
    public String middleToken;
    public String editContent;
    /**
     * Seconds left before the code may be sent again; -1 when no countdown runs.
     */
    public long remainTime = -1;
    /**
     * Set when the verification ended and the dialog is not to be shown again.
     */
    public boolean finished;
}
