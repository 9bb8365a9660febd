/*
 * Routes dialog clicks for several settings screens, chosen by mode, with owner, data and extra
 * cast to what each mode needs. Mode 0 saves a macro's input combination, 1 sets or clears the
 * game's input profile, 2 passes a vibrator choice to InputBindingPreference, 3 opens a binding
 * dialog for a chosen input, and any other mode imports a memory card. The four-argument
 * constructor takes data before extra, while the three-argument one takes the preference before
 * the names and fixes mode 1.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.Preference;

import java.util.ArrayList;

import xyz.calvevia.android.GamePropertiesFragment;
import xyz.calvevia.android.InputBindingPreference;
import xyz.calvevia.android.SettingsFragment;
import xyz.calvevia.cturnip.R;

public final class GameSettingsDialogListener implements DialogInterface.OnClickListener
{
    public final int mode;
    /**
     * Cast per mode: a macro fragment, a game properties page, a binding preference or a memory
     * card page.
     */
    public final Object owner;
    public final Object data;
    public final Object extra;

    public GameSettingsDialogListener(Object owner, Object data, Object extra, int mode)
    {
        this.mode = mode;
        this.owner = owner;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (this.mode)
        {
            case 0:
            {
                EditMacroButtonFragment macroFragment = (EditMacroButtonFragment) this.owner;
                String[] inputNames = (String[]) this.data;
                boolean[] checkedInputs = (boolean[]) this.extra;
                StringBuilder builder = new StringBuilder();
                // Checked inputs are joined in list order; for inputs Cross, Circle, Square
                // checked true, false, true the text is Cross & Square. checkedInputs must be at
                // least as long as inputNames.
                for (int index = 0; index < inputNames.length; index++)
                {
                    if (checkedInputs[index])
                    {
                        if (builder.length() > 0)
                            builder.append(" & ");
                        builder.append(inputNames[index]);
                    }
                }
                // Per-game settings are used when the fragment has them, otherwise the shared
                // preferences; in both, nothing checked removes the key instead of storing an
                // empty string.
                if (macroFragment.gameSettings != null)
                {
                    if (builder.length() == 0)
                        macroFragment.gameSettings.removeKey(macroFragment.getBindsKey());
                    else
                        macroFragment.gameSettings.putString(macroFragment.getBindsKey(), builder.toString());
                }
                else
                {
                    SharedPreferences.Editor editor = macroFragment.getPreferences().edit();
                    if (builder.length() == 0)
                        editor.remove(macroFragment.getBindsKey());
                    else
                        editor.putString(macroFragment.getBindsKey(), builder.toString());
                    // commit writes synchronously, so refreshBindings below sees the saved value.
                    editor.commit();
                }
                macroFragment.refreshBindings();
                break;
            }
            case 1:
            {
                GamePropertiesFragment.GeneralSettingsFragment pageFragment = (GamePropertiesFragment.GeneralSettingsFragment) this.owner;
                Preference profilePreference = (Preference) this.extra;
                // data holds the items shown by the chooser, with the global entry at index 0, so
                // which indexes it directly.
                String[] profileNames = (String[]) this.data;
                // The first entry stands for the global setting
                if (which == 0)
                {
                    profilePreference.setSummary(R.string.game_properties_use_global_setting);
                    // Removing the key, rather than storing the label, is what puts the game back
                    // on the global profile.
                    pageFragment.parent.settingsFile.removeKey("Pad/InputProfileName");
                }
                else
                {
                    profilePreference.setSummary(profileNames[which]);
                    pageFragment.parent.settingsFile.putString("Pad/InputProfileName", profileNames[which]);
                }
                // Single-choice lists do not close on a tap, so the dialog is dismissed here.
                dialog.dismiss();
                break;
            }
            case 2:
            {
                // Passes the preference, both lists, the dialog and the index straight to
                // onVibratorSelected.
                InputBindingPreference.onVibratorSelected((InputBindingPreference) this.owner, (ArrayList)this.data, (ArrayList)this.extra, dialog, which);
                break;
            }
            case 3:
            {
                InputBindingPreference bindingPreference = (InputBindingPreference) this.owner;
                // data holds binding values and extra their labels, matched by index; with four
                // values, which 0 to 3 picks a pair, while which 4 gives the no-binding label and
                // a null value.
                String[] bindingValues = (String[]) this.data;
                String[] bindingLabels = (String[]) this.extra;
                String bindingLabel;
                String bindingValue;
                // Entries past the list mean no binding
                if (which < bindingValues.length)
                {
                    bindingValue = bindingValues[which];
                    bindingLabel = bindingLabels[which];
                }
                else
                {
                    bindingLabel = bindingPreference.getContext().getString(R.string.controller_binding_dialog_no_binding);
                    bindingValue = null;
                }
                androidx.preference.PreferenceDataStore dataStore = bindingPreference.getPreferenceDataStore();
                // Only an IniPreferenceStore is handed to the dialog; any other store, or none,
                // gives null.
                IniPreferenceStore settings = dataStore instanceof IniPreferenceStore ? (IniPreferenceStore) dataStore : null;
                // The choice is not saved here; a BindingDialog opens with the chosen value and
                // label for this preference's key and binding type.
                BindingDialog bindingDialog = new BindingDialog(bindingPreference.getContext(), settings, bindingPreference.displayName, bindingPreference.getKey(), bindingValue, bindingLabel, bindingPreference.bindingType, true);
                // When that dialog closes, InputBindingDismissListener in mode 2 acts on the
                // preference.
                bindingDialog.setOnDismissListener(new InputBindingDismissListener(bindingPreference, 2));
                bindingDialog.show();
                break;
            }
            default:
            {
                SettingsFragment.MemoryCardSettingsFragment memoryCardFragment = (SettingsFragment.MemoryCardSettingsFragment) this.owner;
                // data is passed as the String and extra as the Uri that importMemoryCard takes.
                memoryCardFragment.importMemoryCard((String)this.data, (Uri)this.extra);
                break;
            }
        }
    }

    /**
     * Used by the profile chooser: the items arrive last, so this constructor fixes mode 1 and
     * stores them as data.
     */
    public GameSettingsDialogListener(GamePropertiesFragment.GeneralSettingsFragment owner, Preference extra, String[] data)
    {
        this.mode = 1;
        this.owner = owner;
        this.extra = extra;
        this.data = data;
    }
}
