/*
 * Copies settings one key at a time from a source to a destination. Reads use remoteStore when
 * given and the default SharedPreferences otherwise; writes use backingStore when given and a
 * SharedPreferences editor otherwise. Reads of local preferences tolerate a value stored under
 * another type by trying other getters before falling back to the caller's default. The
 * constructor starts a batch on the backing store, but nothing here ends that batch or commits the
 * editor. Each sync method reads a key and then writes the same key.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public final class SettingsStore {
  /**
   * True once a batch has been started on the backing store.
   */
  public boolean backed;
  public final IniPreferenceStore backingStore;
  public final IniPreferenceStore remoteStore;
  public final SharedPreferences.Editor editor;
  public final SharedPreferences prefs;

  public SettingsStore(Context context, IniPreferenceStore remoteStore, IniPreferenceStore iniPreferenceStore) {
    this.backed = false;
    this.remoteStore = remoteStore;
    this.backingStore = iniPreferenceStore;
    if (iniPreferenceStore != null) {
      iniPreferenceStore.beginBatch();
      this.backed = true;
    }
    // prefs and editor are created only when at least one store is missing; with both stores
    // present, all reads and writes go through them and both fields stay null.
    if (remoteStore == null || iniPreferenceStore == null) {
      SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      this.prefs = defaultSharedPreferences;
      this.editor = defaultSharedPreferences.edit();
    } else {
      this.prefs = null;
      this.editor = null;
    }
  }

  public boolean hasRemoteStore() {
    return this.remoteStore != null;
  }

  public boolean hasBackingStore() {
    return this.backingStore != null;
  }

  public String getString(String str, String str2) {
    String str3;
    if (!hasRemoteStore()) {
      // Without a remote store, a value saved under another type makes getString throw
      // ClassCastException, and the default is returned instead.
      try {
        str3 = this.prefs.getString(str, str2);
      } catch (ClassCastException unused) {
        str3 = str2;
      }
    } else if (str2 != null || this.remoteStore.hasKey(str)) {
      str3 = this.remoteStore.getString(str, str2);
    } else {
      str3 = null;
    }
    return str3;
  }

  public void syncBoolean(String str, boolean z) {
    Object valueOf;
    if (!hasRemoteStore()) {
      try {
        valueOf = Boolean.valueOf(this.prefs.getBoolean(str, z));
      } catch (Exception unused) {
        try {
          // A boolean saved as text is parsed with Boolean.valueOf: "TRUE" gives true, while any
          // other text, including empty, gives false.
          valueOf = Boolean.valueOf(this.prefs.getString(str, ""));
        } catch (Exception unused2) {
          valueOf = Boolean.valueOf(z);
        }
      }
    } else {
      valueOf = Boolean.valueOf(this.remoteStore.getBoolean(str, z));
    }
    // The backing store wins when present; otherwise the value waits in the editor until it is
    // committed.
    if (!hasBackingStore()) {
      this.editor.putBoolean(str, (Boolean) valueOf);
      return;
    }
    this.backingStore.putBoolean(str, (Boolean) valueOf);
  }

  public void syncFloat(String str, float f) {
    Object valueOf;
    if (!hasRemoteStore()) {
      try {
        valueOf = Float.valueOf(this.prefs.getFloat(str, f));
      } catch (Exception unused) {
        try {
          // An int is widened to float. A string is parsed with Float.valueOf, and text that
          // doesn't parse, such as empty, throws NumberFormatException and falls back to the
          // default.
          valueOf = Float.valueOf(this.prefs.getInt(str, 0));
        } catch (Exception unused2) {
          try {
            valueOf = Float.valueOf(this.prefs.getString(str, ""));
          } catch (Exception unused3) {
            valueOf = Float.valueOf(f);
          }
        }
      }
    } else {
      valueOf = Float.valueOf(this.remoteStore.getFloat(str, f));
    }
    if (!hasBackingStore()) {
      this.editor.putFloat(str, (Float) valueOf);
      return;
    }
    this.backingStore.putFloat(str, (Float) valueOf);
  }

  public void syncInt(String str, int i) {
    Object valueOf;
    if (!hasRemoteStore()) {
      try {
        valueOf = Integer.valueOf(this.prefs.getInt(str, i));
      } catch (Exception unused) {
        try {
          // A stored float is truncated toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
          valueOf = Integer.valueOf((int) this.prefs.getFloat(str, 0.0f));
        } catch (Exception unused2) {
          try {
            // Integer.valueOf accepts only whole decimal text such as "42"; "4.2" or empty throws,
            // and the default is used.
            valueOf = Integer.valueOf(this.prefs.getString(str, ""));
          } catch (Exception unused3) {
            valueOf = Integer.valueOf(i);
          }
        }
      }
    } else {
      valueOf = Integer.valueOf(this.remoteStore.getInt(str, i));
    }
    if (!hasBackingStore()) {
      this.editor.putInt(str, (Integer) valueOf);
      return;
    }
    this.backingStore.putInt(str, (Integer) valueOf);
  }

  public void syncString(String str, String str2) {
    // A null result means the key is absent with no default, so the key is removed from the
    // destination rather than written.
    String string = getString(str, str2);
    if (!hasBackingStore()) {
      if (string != null) {
        this.editor.putString(str, string);
        return;
      } else {
        this.editor.remove(str);
        return;
      }
    }
    if (string != null) {
      this.backingStore.putString(str, string);
    } else {
      this.backingStore.removeKey(str);
    }
  }

  public void syncStringSet(String str) {
    Set<String> hashSet;
    if (!hasRemoteStore()) {
      try {
        hashSet = this.prefs.getStringSet(str, null);
      } catch (Exception unused) {
        // The value may have been stored as a single string; wrap it in a set.
        try {
          String string = this.prefs.getString(str, null);
          hashSet = string != null ? new HashSet<>() : null;
          hashSet.add(string);
        } catch (Exception unused2) {
          hashSet = null;
        }
      }
    } else {
      hashSet = this.remoteStore.getStringSet(str, null);
    }
    // A null set, from a missing key or an unreadable value, removes the key from the destination
    // instead of writing an empty set.
    if (!hasBackingStore()) {
      if (hashSet != null) {
        this.editor.putStringSet(str, hashSet);
        return;
      } else {
        this.editor.remove(str);
        return;
      }
    }
    if (hashSet != null) {
      this.backingStore.putStringSet(str, hashSet);
    } else {
      this.backingStore.removeKey(str);
    }
  }
}
