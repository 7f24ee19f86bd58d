/*
 * Holds one row's data for ItemListAdapter: button text, a subtitle, and flags for whether the
 * button is enabled and whether the subtitle shows.
 */
package app.list;

public class ListItem {
    private String text;
    /**
     * Stays null unless setSubtitle is called; it is drawn only when subtitleVisible is true.
     */
    private String subtitle;
    private boolean enabled;
    private boolean subtitleVisible;

    public boolean isSubtitleVisible() {
        return subtitleVisible;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setSubtitleVisible(boolean value) {
        subtitleVisible = value;
    }

    public void setSubtitle(String text) {
        subtitle = text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
