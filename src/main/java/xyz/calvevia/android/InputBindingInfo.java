/*
 * Immutable pair of an input's name and display name, set once in the constructor and read through
 * the public final fields or the matching getters.
 */
package xyz.calvevia.android;

/**
 * One input of a controller or device, as the core describes it.
 */
public final class InputBindingInfo {
    public final String name;
    public final String displayName;

    public InputBindingInfo(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
