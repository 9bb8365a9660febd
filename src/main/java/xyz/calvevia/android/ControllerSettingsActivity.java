package xyz.calvevia.android;

import android.os.Bundle;

import handlers.BoundClickListener;

import app.ui.listeners.ListenerDispatcher;
import app.ui.listeners.LocaleAwareActivity;

import androidx.fragment.app.y;

import xyz.calvevia.cturnip.R;

public class ControllerSettingsActivity extends LocaleAwareActivity {
    public ControllerSettingsFragment settingsFragment;

    @Override
    public final void onCreate(Bundle bundle) {
        // Saved state is dropped, so a new fragment is added below without a restored copy beside
        // it.
        super.onCreate(null);
        setContentView(R.layout.settings_activity);
        ControllerSettingsFragment fragment = new ControllerSettingsFragment();
        this.settingsFragment = fragment;
        BoundClickListener clickListener = new BoundClickListener(this, 1);
        ListenerDispatcher listenerDispatcher = new ListenerDispatcher(this, 0);
        // No game is bound here, so every game field stays null.
        fragment.gameTitle = null;
        fragment.gameSerial = null;
        fragment.gameCrc = null;
        fragment.gameSettingsPath = null;
        fragment.clickListener = clickListener;
        fragment.listenerDispatcher = listenerDispatcher;
        y fragmentManager = v();
        androidx.fragment.app.a_2 aVar = new androidx.fragment.app.a_2(fragmentManager);
        aVar.e(R.id.settings, this.settingsFragment);
        aVar.g();
        e.a_2 ab = y();
        // The action bar may be absent depending on theme; skip the setup then.
        if (ab != null) {
            ab.m(true);
            ab.o();
        }
    }
}
