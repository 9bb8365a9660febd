/*
 * Neither method keeps state, so the two static instances can be shared by every screen that needs
 * them.
 */
package app.ui.listeners;

import androidx.preference.Preference;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

/**
 * Shared stateless callbacks, chosen by kind: TAB_TITLES titles the game properties tabs,
 * SAVE_GS_DUMP saves a single frame GS dump.
 */
public final class TabTitleOrDumpListener implements TabLayoutMediator.TabConfigurationStrategy, Preference.OnPreferenceClickListener {
	public static final TabTitleOrDumpListener TAB_TITLES = new TabTitleOrDumpListener(0);
	public static final TabTitleOrDumpListener SAVE_GS_DUMP = new TabTitleOrDumpListener(1);

	/**
	 * Titles in tab position order. position indexes this array directly, so the pager must have
	 * at most these nine pages; a higher position throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] GAME_PROPERTIES_TAB_TITLES = {R.string.game_properties_tab_summary, R.string.game_properties_tab_general,
			R.string.game_properties_tab_system, R.string.game_properties_tab_graphics, R.string.game_properties_tab_audio,
			R.string.game_properties_tab_memory_cards, R.string.game_properties_tab_achievements, R.string.game_properties_tab_game_fixes,
			R.string.game_properties_tab_advanced};

	public final int kind;

	public TabTitleOrDumpListener(int kind) {
		this.kind = kind;
	}

	@Override
	public void onConfigureTab(TabLayout.Tab tab, int position) {
		tab.setText(GAME_PROPERTIES_TAB_TITLES[position]);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		NativeLibrary.saveSingleFrameGSDump();
		// Returning true marks the click as handled, so the preference takes no default action.
		return true;
	}
}
