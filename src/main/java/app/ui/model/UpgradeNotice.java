package app.ui.model;

/**
 * Server notice about an upgrade of the service; the id is remembered when the user asks not to
 * be reminded.
 */
public class UpgradeNotice {
    private final String id;
    private final String text;

    public UpgradeNotice(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
