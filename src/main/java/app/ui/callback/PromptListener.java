package app.ui.callback;

/**
 * Shows a prompt message to the user.
 */
public interface PromptListener {
    void showPrompt(String message);
}
