/*
 * Shows the controller settings screen by placing a ControllerSettingsFragment in the settings
 * container. It wires the fragment's reset and completion listeners to this activity. The Up arrow
 * in the action bar is handled like the back button.
 */
package xyz.calvevia.android;

import android.os.Bundle;
import android.view.MenuItem;

import callbacks.BoundClickListener;

import app.ui.listeners.ListenerDispatcher;
import app.ui.listeners.LocaleAwareActivity;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import xyz.calvevia.cturnip.R;

public class ControllerSettingsActivity extends LocaleAwareActivity {
    public ControllerSettingsFragment settingsFragment;

    @Override
    public final void onCreate(Bundle bundle) {
        // Passes null rather than the bundle, so the superclass receives no saved instance state.
        super.onCreate(null);
        setContentView(R.layout.settings_activity);
        ControllerSettingsFragment fragment = new ControllerSettingsFragment();
        this.settingsFragment = fragment;
        BoundClickListener clickListener = new BoundClickListener(this, 1);
        ListenerDispatcher listenerDispatcher = new ListenerDispatcher(this, 0);
        // Of the fragment's collaborators, only the reset and completion listeners are supplied
        // here; the rest stay null.
        fragment.touchscreenController = null;
        fragment.gameSettings = null;
        fragment.settingsHost = null;
        fragment.viewChangeListener = null;
        fragment.resetListener = clickListener;
        fragment.completionListener = listenerDispatcher;
        FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace swaps out whatever fragment the settings container already holds.
        transaction.replace(R.id.settings, this.settingsFragment);
        transaction.commit();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves the screen the same way the back button does.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
