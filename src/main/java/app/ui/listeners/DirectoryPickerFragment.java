/*
 * Wizard page that lets the user add a game folder. The button's ActionClickListener kind 7 starts
 * the picker. onActivityResult then stores the returned tree URI as a recursive game directory and
 * shows it on the page.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import xyz.calvevia.cturnip.R;

/**
 * Wizard page that adds a game folder; the folder comes back from the tree picker on request 1.
 */
public class DirectoryPickerFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_directory_picker, container, false);
        view.findViewById(R.id.add_game_directory).setOnClickListener(new ActionClickListener(this, 7));
        return view;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the default handling.
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled picker, or a result with no URI, changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            // Read permission is persisted so the folder stays readable after the app restarts; if
            // this throws, the folder is still added.
            getContext().getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Failed to take persistable permission.", Toast.LENGTH_LONG).show();
        }
        // The main screen scans the added folder when the wizard returns.
        GameDirectories.add(getContext(), data.getDataString(), true);
        ((TextView) getView().findViewById(R.id.game_directory)).setText(data.getDataString());
    }
}
