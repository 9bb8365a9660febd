/*
 * Achievements settings page with login and logout. The account row shows the stored user name or
 * a not-logged-in summary. A click opens LoginDialogFragment, or asks before logging out. The
 * login dialog runs LoginTask off the UI thread and, on success, calls back into this fragment to
 * redraw the row.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

/**
 * The achievements tab: the account row logs in, or out when a user name is stored.
 */
public class HotkeySettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.achievements_preferences, rootKey);
        refreshLoginState();
    }

    /**
     * An empty or missing name is what every method here treats as logged out.
     */
    public final String getUsername() {
        return getPreferenceManager().getSharedPreferences().getString("Achievements/Username", "");
    }

    /**
     * Can run again after a login or logout; it rebinds the click listener and rewrites the
     * summary from the stored name.
     */
    public final void refreshLoginState() {
        Preference account = findPreference("__ACCOUNT__");
        account.setOnPreferenceClickListener(this);
        if (getUsername().isEmpty()) {
            account.setSummary(R.string.achievements_not_logged_in);
        } else {
            account.setSummary(getString(R.string.achievements_logged_in_as, getUsername()));
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (getUsername().isEmpty()) {
            // Shown with the child fragment manager, so the dialog's getParentFragment is this
            // fragment, which LoginTask relies on.
            new LoginDialogFragment().show(getChildFragmentManager(), "login");
        } else {
            new AlertDialog.Builder(getContext()).setMessage(R.string.achievements_confirm_logout)
                    .setPositiveButton(R.string.dialog_yes, new DialogClickListener(this, 0))
                    .setNegativeButton(R.string.dialog_no, DialogButtonListener.action0).create().show();
        }
        return true;
    }

    public static class LoginDialogFragment extends DialogContainer.SimpleDialogFragment {
        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_achievements_login, container, false);
            view.findViewById(R.id.login).setOnClickListener(new ActionClickListener(this, 0));
            view.findViewById(R.id.cancel).setOnClickListener(new GenericClickListener(this, 1));
            return view;
        }

        /** true while a login runs: the fields and buttons take no input. */
        public final void setLoading(boolean loading) {
            for (int id : new int[] {R.id.username, R.id.password, R.id.login, R.id.cancel}) {
                getView().findViewById(id).setEnabled(!loading);
            }
        }

        /**
         * Calls the native login on a background thread, then updates the dialog on the UI thread.
         */
        public static final class LoginTask extends AsyncTask<Void, Void, Boolean> {
            public final LoginDialogFragment dialog;
            public final String username;
            public final String password;

            public LoginTask(LoginDialogFragment dialog, String username, String password) {
                this.dialog = dialog;
                this.username = username;
                this.password = password;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return NativeLibrary.cheevosLogin(username, password);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The dialog may have closed while the login ran; with no view left, there is
                // nothing to update.
                if (dialog.getView() == null) {
                    return;
                }
                // On success the parent's row is refreshed before the dialog closes. On failure
                // the inputs are enabled again so the user can retry, and the error is shown.
                if (success) {
                    ((HotkeySettingsFragment) dialog.getParentFragment()).refreshLoginState();
                    dialog.dismiss();
                } else {
                    dialog.setLoading(false);
                    ((TextView) dialog.getView().findViewById(R.id.error)).setText(R.string.achievements_login_failed);
                }
            }
        }
    }
}
