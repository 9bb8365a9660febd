/*
 * Acts on a pick from an input profile list, shown either for loading or for saving. In load mode
 * the chosen profile file is read and, if it parsed without errors, applied to the controller
 * settings; in save mode the last entry asks for a new profile name and any other entry is passed
 * to the fragment's importInputProfile.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

public final class InputProfileDialogListener implements DialogInterface.OnClickListener
{
    public final ControllerSettingsFragment inputFragment;
    /**
     * True when the list was opened to load a profile; it decides which branch onClick takes.
     */
    public final boolean loadProfile;
    public final String[] profileNames;

    public InputProfileDialogListener(ControllerSettingsFragment inputFragment, boolean loadProfile, String[] profileNames)
    {
        this.inputFragment = inputFragment;
        this.loadProfile = loadProfile;
        this.profileNames = profileNames;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index)
    {
        ControllerSettingsFragment fragment = this.inputFragment;
        boolean load = this.loadProfile;
        String[] names = this.profileNames;

        // The last entry of the save list creates a new profile
        if (!load && (index == (names.length - 1)))
        {
            // A single-line box for the name; the Create button hands it to DialogClickHandler in
            // mode 0 with the fragment.
            final EditText editText = new EditText(fragment.getContext());
            editText.setSingleLine(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
            builder.setTitle(R.string.input_profile_name);
            builder.setView(editText);
            builder.setPositiveButton(R.string.memory_card_create_button, new DialogClickHandler(fragment, editText, 0)).setNegativeButton(R.string.dialog_cancel, DialogButtonListener.action6);
            builder.create().show();
        }
        else if (load)
        {
            String profile_name = names[index];
            // The file path for the chosen name comes from the native library and is read into its
            // own IniPreferenceStore.
            String profile_path = NativeLibrary.getInputProfilePath(profile_name);
            IniPreferenceStore profile = new IniPreferenceStore(profile_path);

            // If reading had errors, nothing is applied and only a notice is shown.
            if (profile.loadFailed)
                Toast.makeText(fragment.getContext(), "Input profile loaded with errors, cancelling.", Toast.LENGTH_LONG).show();
            else
            {
                IniPreferenceStore dialog_game_settings = null;
                // Game settings are passed only while the fragment is editing a game's settings;
                // otherwise null goes to resetDefaults.
                if (fragment.isUsingGameSettings())
                    dialog_game_settings = fragment.gameSettings;

                ControllerSettingsFragment.resetDefaults(fragment.getContext(), profile, dialog_game_settings);
                Toast.makeText(fragment.getContext(), fragment.getString(R.string.input_profile_loaded, profile_name), Toast.LENGTH_LONG).show();
                // The reset listener is optional and is called only after the profile is applied
                // and the notice shown.
                if (fragment.resetListener != null)
                    fragment.resetListener.onReset();
            }
        }
        else
            fragment.importInputProfile(names[index]);
    }
}
