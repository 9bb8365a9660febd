/*
 * Holds one hotkey's category, name and display name, all fixed at construction. Only the name
 * forms the binding key: for name "Screenshot", getBindingConfigKey returns "Hotkeys/Screenshot",
 * and the category plays no part in it.
 */
package xyz.calvevia.android;

/**
 * One hotkey, as the core describes it; bound under "Hotkeys/<name>".
 */
public final class HotkeyInfo {
    public final String category;
    public final String name;
    public final String displayName;

    public HotkeyInfo(String category, String name, String displayName) {
        this.category = category;
        this.name = name;
        this.displayName = displayName;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getBindingConfigKey() {
        return "Hotkeys/" + name;
    }
}
