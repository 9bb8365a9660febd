/*
 * Clears input bindings of an InputBindingPreference from whichever storage backs it, then
 * refreshes the preference's summary. Kind 0 removes the one key from an IniPreferenceStore, or
 * otherwise from the preference's shared preferences, and also dismisses the dialog. Other kinds
 * hand the clearing to the preference's own clear methods, either for the INI store or for a
 * default shared preferences editor.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import xyz.calvevia.android.InputBindingPreference;

/**
 * Kind 0 clears the single binding under pref.getKey(); any other kind clears all of the preference's
 * bindings.
 */
public final class BindingDialogButtonListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final InputBindingPreference preference;
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                InputBindingPreference pref = this.preference;
                androidx.preference.PreferenceDataStore store = pref.getPreferenceDataStore();
                // removeKey saves the INI file at once unless a batch is open on that store.
                if (store instanceof IniPreferenceStore) {
                    ((IniPreferenceStore) store).removeKey(pref.getKey());
				} else {
                    // This fallback covers both a null store and any data store that is not an
                    // IniPreferenceStore. commit writes synchronously, so the removal is stored
                    // before the summary is refreshed.
                    pref.getSharedPreferences().edit()
                            .remove(pref.getKey())
                            .commit();
                }
                pref.refreshSummary();
                dialog.dismiss();
                break;
            }
            default: {
                InputBindingPreference pref = this.preference;
                androidx.preference.PreferenceDataStore store = pref.getPreferenceDataStore();
                // A non-null store that is not an IniPreferenceStore has nothing cleared here, but
                // the summary is still refreshed.
                if (store != null) {
                    if (store instanceof IniPreferenceStore) {
                        IniPreferenceStore iniStore = (IniPreferenceStore)store;
                        pref.clearBindingStore(iniStore);
					}
				} else {
                    // Without a store, the default shared preferences for pref's context are
                    // cleared and committed before the display refresh.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(pref.getContext()).edit();
                    pref.clearBindingPrefs(editor);
                    editor.commit();
                }
                pref.refreshSummary();
                // Unlike kind 0, this path does not dismiss the dialog.
                break;
            }
        }
    }
    public BindingDialogButtonListener(InputBindingPreference preference, int kind) {
        this.kind = kind;
        this.preference = preference;
    }
}
