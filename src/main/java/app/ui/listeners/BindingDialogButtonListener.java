package app.ui.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import xyz.calvevia.android.InputBindingPreference;

/**
 * Kind 0 clears the single binding under pref.o; any other kind clears all of the preference's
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
                c1.e_2 store = pref.j();
                // The INI store saves through removeKey, while shared preferences are committed
                // synchronously.
                if (store instanceof IniPreferenceStore) {
                    ((IniPreferenceStore) store).removeKey(pref.o);
				} else {
                    pref.k().edit()
                            .remove(pref.o)
                            .commit();
                }
                // The display is refreshed after the key is gone so it shows the cleared state.
                pref.updateBindingDisplay();
                dialog.dismiss();
                break;
            }
            default: {
                InputBindingPreference pref = this.preference;
                c1.e_2 store = pref.j();
                if (store != null) {
                    if (store instanceof IniPreferenceStore) {
                        IniPreferenceStore iniStore = (IniPreferenceStore)store;
                        pref.clearBindingStore(iniStore);
					}
				} else {
                    // Without a store, the default shared preferences for pref.c are cleared and
                    // committed before the display refresh.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(pref.c).edit();
                    pref.clearBindingPrefs(editor);
                    editor.commit();
                }
                pref.updateBindingDisplay();
                break;
            }
        }
    }
    public BindingDialogButtonListener(InputBindingPreference preference, int kind) {
        this.kind = kind;
        this.preference = preference;
    }
}
