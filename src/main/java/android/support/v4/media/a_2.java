package android.support.v4.media;

import androidx.preference.Preference;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

/**
 * Shared stateless callbacks, chosen by kind: c titles the game properties tabs, d saves a single
 * frame GS dump.
 */
public final class a_2 implements TabLayoutMediator.TabConfigurationStrategy, Preference.OnPreferenceClickListener {
	public static final a_2 c = new a_2(0);
	public static final a_2 d = new a_2(1);

	public static final int[] GAME_PROPERTIES_TAB_TITLES = {R.string.game_properties_tab_summary, R.string.game_properties_tab_general,
			R.string.game_properties_tab_system, R.string.game_properties_tab_graphics, R.string.game_properties_tab_audio,
			R.string.game_properties_tab_memory_cards, R.string.game_properties_tab_achievements, R.string.game_properties_tab_game_fixes,
			R.string.game_properties_tab_advanced};

	public final int kind;

	public a_2(int kind) {
		this.kind = kind;
	}

	public static StringBuilder j(String s) {
		return new StringBuilder(s);
	}

	@Override
	public void onConfigureTab(TabLayout.Tab tab, int position) {
		tab.setText(GAME_PROPERTIES_TAB_TITLES[position]);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		NativeLibrary.saveSingleFrameGSDump();
		return true;
	}
}
