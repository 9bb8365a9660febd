/*
 * Backs androidx preference screens with an INI file held in an ini4j Ini that is loaded from path
 * on construction. Each key of the form "section/name" is split at its last slash into a section
 * and an entry, and all values are stored as text. Every write marks the store dirty and saves the
 * whole file at once, unless a batch is open. Batches nest through a counter, and each endBatch
 * call that closes a batch saves the file if it is dirty. Load and save errors are printed and
 * recorded in loadFailed instead of being thrown.
 */
package app.ui.listeners;

import android.util.ArraySet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class IniPreferenceStore extends androidx.preference.PreferenceDataStore {
    public String path;
	public org.ini4j.Ini ini;
	/**
	 * Also set when a save fails, not only when a load fails.
	 */
	public boolean loadFailed = false;
	public boolean dirty = false;
	/**
	 * The number of open batches. While it is above zero, commitChange only marks the store dirty.
	 */
	public int batchDepth = 0;
	@Override
	public final boolean getBoolean(String key, boolean defaultValue) {
        String sectionName = getSectionName(key);
        key = getKeyName(key);

        String value = ini.get(sectionName, key);
        if (value == null)
            return defaultValue;
        // The match ignores case, so "Yes", "TRUE", "Enabled" or "1" give true. Any other present
        // text, such as "no" or "2", gives false rather than the default.
        value = value.toLowerCase();
        return (value.equals("yes") || value.equals("true") || value.equals("enabled") || value.equals("1"));
    }
    @Override
    public final float getFloat(String key, float defaultValue) {
        String sectionName = getSectionName(key);
        key = getKeyName(key);

        String value = ini.get(sectionName, key);
        if (value == null)
            return defaultValue;
        // Text that does not parse falls back to the default. Example: "1.5" gives 1.5, while
        // "abc" gives defaultValue.
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    @Override
    public final int getInt(String key, int defaultValue) {
        String sectionName = getSectionName(key);
        key = getKeyName(key);

        String value = ini.get(sectionName, key);
        if (value == null)
            return defaultValue;
        // A decimal such as "1.5" fails to parse here, so the default is returned.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    @Override
    public final String getString(String key, String defaultValue) {
        String sectionName = getSectionName(key);
        key = getKeyName(key);

        String value = ini.get(sectionName, key);
        return (value != null) ? value : defaultValue;
    }
    @Override
    public final Set<String> getStringSet(String key, Set<String> defaultValue) {
        String sectionName = getSectionName(key);
        key = getKeyName(key);

        // Look up key inside section
        org.ini4j.Profile.Section section = ini.get(sectionName);
        // With multi-option on, repeated entries are all kept. Example: "Bind = A" and "Bind = B"
        // in one section give the set {A, B}. When the key is present, a new set replaces the
        // default.
        if (section != null && section.containsKey(key)) {
            // Read value and turn into a set.
            defaultValue = new ArraySet<>();
            for (String str : section.getAll(key))
                defaultValue.add(str);
        }
        return defaultValue;
    }
    @Override
    public final void putBoolean(String key, boolean value) {
        String sectionName = getSectionName(key);
        key = getKeyName(key);

        // Booleans are always written as "true" or "false", both of which getBoolean reads back
        // correctly.
        ini.put(sectionName, key, value ? "true" : "false");
        commitChange();
    }
    @Override
    public final void putFloat(String key, float value) {
        String sectionName = getSectionName(key);
        key = getKeyName(key);

        ini.put(sectionName, key, String.valueOf(value));
        commitChange();
    }
    @Override
    public final void putInt(String key, int value) {
        String sectionName = getSectionName(key);
        key = getKeyName(key);

        ini.put(sectionName, key, String.valueOf(value));
        commitChange();
    }
    @Override
    public final void putString(String key, String value) {
        String sectionName = getSectionName(key);
        key = getKeyName(key);

        // A null string removes the key, while an empty string is stored as an empty entry. The
        // file is still saved even if nothing was there.
        if (value == null) {
            // Remove key
            org.ini4j.Profile.Section section = ini.get(sectionName);
            if (section != null)
                section.remove(key);
        } else {
            // Update key
            ini.put(sectionName, key, value);
        }
        commitChange();
    }
    @Override
    public final void putStringSet(String key, Set<String> value) {
        // A null set goes to removeKey, which commits by itself.
        if (value == null) {
            // Remove key
            removeKey(key);
            return;
        }

        String sectionName = getSectionName(key);
        key = getKeyName(key);

        // Create or get section
        org.ini4j.Profile.Section section;
        // ini.get returns null for a missing section, so the section is added before entries are
        // put into it.
        cond0: {
        section = ini.get(sectionName);
        if (section != null)
            break cond0;
        section = ini.add(sectionName);
        }

        List<String> list = new ArrayList<String>();
        for (String str : value)
            list.add(str);
        // Each member of the set becomes its own entry under the same name, which getStringSet
        // reads back with getAll.
        section.putAll(key, list);
        commitChange();
    }
    public final boolean hasKey(String key) {
        String sectionName = getSectionName(key);
        key = getKeyName(key);
        return ini.get(sectionName, key) != null;
    }
    public final void endBatch() {
        // An unmatched endBatch is ignored, so the depth never drops below zero.
        if (batchDepth <= 0)
            return;
        // The save also happens on inner calls of nested batches. Example: going from depth 2 to 1
        // still saves a dirty store.
        batchDepth--;
        // End batch
        if (dirty) {
            // dirty == true means we did change values.
            // Save the file.
            saveToFile();
        }
    }
    public static String getKeyName(String key) {
        // Example: "Pad/Bind" gives "Bind". A key with no slash, or with a trailing slash such as
        // "Pad/", is returned whole.
        int index = key.lastIndexOf('/');
        if (index < 0 || index >= (key.length() - 1))
            return key;
        return key.substring(index + 1);
    }
    public static String getSectionName(String key) {
        // Example: "Main/Pad/Bind" gives the section "Main/Pad". With no slash the section is
        // null, and null is passed on to the ini lookups as it is.
        int index = key.lastIndexOf('/');
        if (index < 0)
            return null;
        return key.substring(0, index);
    }
    public final void commitChange() {
        dirty = true;
        // Saving is held back while any batch is open. The dirty flag set above makes a later
        // endBatch save the change.
        boolean inhibitSave;
        cond0: {
        inhibitSave = false;
        if (batchDepth <= 0)
            break cond0;
        inhibitSave = true;
        }
        if (!inhibitSave)
            saveToFile();
    }
    public final void loadFromFile() {
        // Resetting the flag first means a later successful reload clears an earlier failure.
        loadFailed = false;

        // A fresh Ini replaces any earlier contents. With escaping off, backslash sequences in
        // values are kept as written, and multi-option allows repeated keys for string sets.
        ini = new org.ini4j.Ini();
        org.ini4j.Config options = ini.getConfig();
        options.setEscape(false);
        options.setMultiOption(true);

                try {
                    File file = new File(path);
            // A missing file is not counted as a failure. The store starts empty, and the first
            // save writes the file.
            if (!file.exists())
                return;
            ini.load(file);
                } catch (org.ini4j.InvalidFileFormatException e) {
                    e.printStackTrace();
                    loadFailed = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    loadFailed = true;
                }
        
    }
    public final void saveToFile() {
        File file = new File(path);
                try {
            ini.store(file);
            // dirty is cleared only after a successful store. A failure leaves it set and marks
            // loadFailed.
            dirty = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    loadFailed = true;
                }
        
    }
    public final boolean removeKey(String key) {
        String sectionName = getSectionName(key);
        key = getKeyName(key);

        org.ini4j.Profile.Section section = ini.get(sectionName);
        // Returns false when the section or the key is absent, but commitChange still marks the
        // store dirty and saves.
        boolean removed = (section != null) && (section.remove(key) != null);
        commitChange();

        return removed;
    }
    public final void beginBatch() {
        // Each call needs a matching endBatch. Until then, commits do not save on their own.
        batchDepth++;
    }
    public IniPreferenceStore(String path) {
        this.path = path;
        // Loading here means the getters can use ini as soon as the constructor returns.
        loadFromFile();
    }
}
