/*
 * Shows SettingsFragment in the settings container, always built fresh, with an up arrow in the
 * action bar that acts like the back key.
 */
package xyz.calvevia.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.ui.listeners.LocaleAwareActivity;

import xyz.calvevia.cturnip.R;

/**
 * Hosts SettingsFragment. MainActivity re-reads the theme and language itself on return.
 */
public class SettingsActivity extends LocaleAwareActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Saved state is not restored, as in the other settings screens: the controller pages
        // cannot be re-created without their parent, so the settings fragment is built anew.
        super.onCreate(null);
        setContentView(R.layout.settings_activity);
        // replace leaves exactly one settings fragment in the container each time onCreate runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it returns to whichever screen opened this one;
            // returning true marks the item handled.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
