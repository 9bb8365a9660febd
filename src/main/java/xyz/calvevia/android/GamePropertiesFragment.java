/*
 * Edits the settings of one game, whose IniPreferenceStore path comes from NativeLibrary using the
 * game's CRC, and shows them as nine tabs in a ViewPager2. Each settings tab extends
 * BasePreferenceFragment: it points its PreferenceManager at the one shared store, builds its
 * preferences, and sits in pages while its preference list exists. That lets refreshPages rebuild
 * every live tab after resetGameSettings reloads the file or saveSettings ends a batch. The
 * summary tab instead fills read-only rows from the GameListEntry. copyPreference and
 * copyDefaultsFromXml copy values from a SharedPreferences into the store, the latter for each key
 * declared in a preference XML resource.
 */
package xyz.calvevia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

import callbacks.BoundClickListener;
import app.ui.listeners.DialogButtonListener;
import app.ui.listeners.DialogClickListener;
import app.ui.listeners.GamePropertiesClickListener;
import app.ui.listeners.GamePropertiesClickListener2;
import app.ui.listeners.IniPreferenceStore;
import app.ui.listeners.ListenerDispatcher;
import app.ui.listeners.TabTitleOrDumpListener;
import xyz.calvevia.cturnip.R;

public final class GamePropertiesFragment extends Fragment {
	/**
	 * Both are assigned in onViewCreated and stay null until then.
	 */
	public GamePropertiesPagerAdapter pagerAdapter;
	public ViewPager2 viewPager;

	/**
	 * One store backs every settings tab and is also read directly by the summary tab, so a write
	 * from any page is visible to all of them.
	 */
	public final IniPreferenceStore settingsFile;
	/**
	 * Holds the settings tabs whose preference lists exist now. onCreatePreferences adds a tab and
	 * onDestroyView removes it, so refreshPages only touches built screens.
	 */
	public final ArrayList<BasePreferenceFragment> pages = new ArrayList<>();
	public final GameListEntry gameEntry;

	public GamePropertiesFragment(GameListEntry gameEntry) {
		this.gameEntry = gameEntry;

		// The settings path is derived from the game's CRC, so games sharing a CRC share one
		// settings file.
		final String filename = NativeLibrary.getGameSettingsPath(gameEntry.getCRC());
		settingsFile = new IniPreferenceStore(filename);
	}

	@androidx.annotation.Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_controller_settings, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
		// A failed parse only raises a warning; the tabs are still built on the same store.
		if (settingsFile.loadFailed) {
			Toast.makeText(getContext(), R.string.game_properties_failed_to_parse_ini, Toast.LENGTH_LONG).show();
		}
		pagerAdapter = new GamePropertiesPagerAdapter(this);

		viewPager  = view.findViewById(R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);

		final TabLayout tabLayout = view.findViewById(R.id.tab_layout);
		// The mediator reads the pager's adapter when attached, so this runs after setAdapter.
		new TabLayoutMediator(tabLayout, viewPager, TabTitleOrDumpListener.TAB_TITLES).attach();
	}

	/**
	 * Maps the fixed tab positions to page fragments; the position order is the order the tab
	 * mediator labels.
	 */
	public static final class GamePropertiesPagerAdapter extends FragmentStateAdapter {
		public final GamePropertiesFragment host;

		public GamePropertiesPagerAdapter(GamePropertiesFragment host) {
			super(host);
			this.host = host;
		}

		@NonNull
		@Override
		public Fragment createFragment(int position) {
			// Position 0 is a plain PreferenceFragmentCompat, so it never enters pages and
			// refreshPages does not rebuild it.
			switch (position) {
				case 0:
					return new GameSummaryPreferenceFragment(host);
				case 1:
					return new GeneralSettingsFragment(host);
				case 2:
					return new XmlPreferenceFragment(host, R.xml.system_game_settings_preferences);
				case 3:
					return new XmlPreferenceFragment(host, R.xml.graphics_game_settings_preferences);
				case 4:
					return new XmlPreferenceFragment(host, R.xml.audio_game_settings_preferences);
				case 5:
					return new MemoryCardSettingsFragment(host);
				case 6:
					return new XmlPreferenceFragment(host, R.xml.achievements_game_settings_preferences);
				case 7:
					return new XmlPreferenceFragment(host, R.xml.game_fix_preferences);
				case 8:
					return new XmlPreferenceFragment(host, R.xml.advanced_game_settings_preferences);
				default:
					return null;
			}
		}

		@Override
		public int getItemCount() {
			// Must equal the number of non-default cases above, or the pager would request a
			// position that yields no page.
			return 9;
		}
	}

	/**
	 * The native call writes defaults into the file at settingsFile.path. On success the store is
	 * reloaded from that file and the open tabs are rebuilt to show it. On failure the in-memory
	 * store is left untouched. The unsafe flag is passed through to the native call and also picks
	 * the confirmation message.
	 */
	public static void resetGameSettings(GamePropertiesFragment fragment, boolean unsafe) {
		if (!NativeLibrary.setDefaultSettingsForGame(fragment.settingsFile.path, unsafe)) {
			Toast.makeText(fragment.getContext(), "Failed to save default settings.", Toast.LENGTH_LONG).show();
		} else {
			fragment.settingsFile.loadFromFile();
			fragment.refreshPages();
			Toast.makeText(fragment.getContext(), unsafe ? R.string.reset_settings_unsafe_loaded : R.string.reset_settings_safe_loaded, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * For each live tab, the screen is cleared before buildPreferences so rows are not added
	 * twice. The data store and dialog listener are set again before building, so new rows read
	 * from settingsFile and list dialogs go to onDisplayPreferenceDialog.
	 */
	public void refreshPages() {
		for (BasePreferenceFragment page : pages) {
			page.getPreferenceScreen().removeAll();
			page.getPreferenceManager().setPreferenceDataStore(page.parent.settingsFile);
			page.getPreferenceManager().setOnDisplayPreferenceDialogListener(page);
			page.buildPreferences();
		}
	}

	/** Writes the changes made since settingsFile.beginBatch() and rebuilds the open pages. */
	public void saveSettings() {
		settingsFile.endBatch();
		refreshPages();
	}

	/**
	 * Builds a tab from one preference XML resource; the null root key inflates the whole
	 * resource.
	 */
	public static class XmlPreferenceFragment extends BasePreferenceFragment {
		public final int xmlResId;

		public XmlPreferenceFragment(GamePropertiesFragment parent, int xmlResId) {
			super(parent);
			this.xmlResId = xmlResId;
		}

		@Override
		public void buildPreferences() {
			setPreferencesFromResource(xmlResId, null);
		}
	}

	public static final class GeneralSettingsFragment extends XmlPreferenceFragment {
		public GeneralSettingsFragment(GamePropertiesFragment parent) {
			super(parent, R.xml.general_game_settings_preferences);
		}

		/**
		 * A key not found on the screen is skipped quietly, so an XML resource may leave out any
		 * of these action rows.
		 */
		public void bindClickAction(String key, Preference.OnPreferenceClickListener listener) {
			final Preference pref = getPreferenceScreen().findPreference(key);
			if (pref != null) {
				pref.setOnPreferenceClickListener(listener);
			}
		}

		@Override
		public void buildPreferences() {
			// The XML must be inflated first so findPreference can locate the action rows bound
			// below.
			super.buildPreferences();

			bindClickAction("__CLEAR_GAME_SETTINGS__", new GamePropertiesClickListener(this, 0));
			bindClickAction("__COPY_GAME_SETTINGS__", new GamePropertiesClickListener2(this, 1));
			bindClickAction("__RESET_GAME_SETTINGS__", new GamePropertiesClickListener(this, 1));
			bindClickAction("__RESET_GAME_SETTINGS_UNSAFE__", new GamePropertiesClickListener2(this, 2));
			bindClickAction("__COPY_HOTKEY_BINDINGS__", new GamePropertiesClickListener(this, 2));

			// The summary shows the stored input profile name. When that value is missing or
			// empty, it shows the "use global setting" text instead.
			final Preference pref = getPreferenceScreen().findPreference("Pad/InputProfileName");
			if (pref != null) {
				final String value = parent.settingsFile.getString("Pad/InputProfileName", null);
				pref.setSummary(TextUtils.isEmpty(value) ? getString(R.string.game_properties_use_global_setting) : value);
				pref.setOnPreferenceClickListener(new GamePropertiesClickListener2(this, 0));
			}
		}
	}

	public static final class MemoryCardSettingsFragment extends BasePreferenceFragment {
		public MemoryCardSettingsFragment(GamePropertiesFragment parent) {
			super(parent);
		}

		@Override
		public void buildPreferences() {
			// A fresh screen is created on each call, so a rebuild from refreshPages starts empty.
			setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getContext()));

			// One category per slot, 1 and 2; for i = 1 the toggle key becomes
			// "MemoryCards/Slot1_Enable".
			for (int i = 1; i <= 2; i++) {
				PreferenceCategory category = new PreferenceCategory(getContext(), null);
				category.setTitle(getContext().getString(R.string.memory_card_category_title, i));
				category.setIconSpaceReserved(false);
				getPreferenceScreen().addPreference(category);

				ListPreference enabled = new ListPreference(getContext(), null);
				enabled.setKey(FileHelper.format("MemoryCards/Slot%d_Enable", i));
				enabled.setTitle(R.string.memory_card_enabled);
				enabled.setEntries(R.array.settings_boolean_entries);
				enabled.setEntryValues(R.array.settings_boolean_values);
				enabled.setIconSpaceReserved(false);
				enabled.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
				category.addPreference(enabled);

				MemoryCardNamePreference memcard_name = new MemoryCardNamePreference(getContext());
				memcard_name.setTitle(R.string.memory_card_name);
				memcard_name.setSelectedSlot(i);
				// Lets the name row offer the global setting as a choice, matching the per-game
				// override model of the other tabs.
				memcard_name.allowGlobalSetting = true;
				category.addPreference(memcard_name);
			}
		}
	}

	/**
	 * Shows read-only game facts. It does not set the shared store as its data store, and reads
	 * settingsFile directly only for the disc path.
	 */
	public static final class GameSummaryPreferenceFragment extends PreferenceFragmentCompat {
		public final GamePropertiesFragment parent;

		public GameSummaryPreferenceFragment(GamePropertiesFragment parent) {
			this.parent = parent;
		}

		/**
		 * A key missing from the summary XML is ignored.
		 */
		public void setSummary(String key, String summary) {
			Preference pref = getPreferenceScreen().findPreference(key);
			if (pref != null) {
				PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(pref, summary);
			}
		}

		/**
		 * Expects the disc path row to exist. onCreatePreferences reaches this only after checking
		 * the row is present, and onResume checks before calling. A null stored path shows the
		 * "not set" text.
		 */
		public void updateDiscPathSummary() {
			final Preference discPath = getPreferenceScreen().findPreference("__GAME_PROPERTIES_DISC_PATH__");
			final String path = parent.settingsFile.getString("EmuCore/DiscPath", null);
			if (path == null) {
				discPath.setSummary(R.string.game_properties_disc_path_not_set);
			} else {
				discPath.setSummary(path);
			}
		}


		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.game_summary_preferences, null);

			final GameListEntry entry = parent.gameEntry;
			// With no entry, the rows from the XML keep their static content.
			if (entry == null) {
				return;
			}

			setSummary("__GAME_PROPERTIES_TITLE__", entry.getTitle());
			setSummary("__GAME_PROPERTIES_SERIAL__", entry.getSerial());
			// %08X gives eight upper-case hex digits with zero padding, e.g. a CRC of 0x1A2B shows
			// as "00001A2B".
			setSummary("__GAME_PROPERTIES_CRC__", FileHelper.format("%08X", entry.getCRC()));
			setSummary("__GAME_PROPERTIES_TYPE__", entry.getType().toString());
			setSummary("__GAME_PROPERTIES_REGION__", entry.getRegion().label);
			setSummary("__GAME_PROPERTIES_COMPATIBILITY_RATING__", entry.getCompatibilityRating().toString());
			setSummary("__GAME_PROPERTIES_PATH__", entry.getPath());

			// While emulation runs, the current session is added to the stored total, so the shown
			// time includes the ongoing play.
			long playtime_seconds = entry.getPlayedTime();
			if (NativeLibrary.hasEmulationThread()) {
				playtime_seconds += NativeLibrary.getCurrentSessionTime();
			}
			// Both values are whole totals, not a split. 7380 s gives 2 hours and shows the hours
			// text; 1500 s gives 0 hours, so the minutes text shows 25.
			final long playtime_hours = playtime_seconds / 3600;
			final long playtime_minutes = playtime_seconds / 60;

			String play_time_str;
			if (playtime_seconds == 0) {
				play_time_str = getContext().getString(R.string.game_properties_time_played_none);
			} else if (playtime_hours > 0) {
				play_time_str = getContext().getString(R.string.game_properties_time_played_hours_format, playtime_hours);
			} else {
				play_time_str = getContext().getString(R.string.game_properties_time_played_minutes_format, playtime_minutes);
			}
			setSummary("__GAME_PROPERTIES_TIME_PLAYED__", play_time_str);

			{
				final Preference pref = getPreferenceScreen().findPreference("__GAME_PROPERTIES_LAST_PLAYED__");
				if (pref != null) {
					// During a running session the last-played row is removed rather than showing
					// a stale date.
					if (NativeLibrary.hasEmulationThread()) {
						pref.getParent().removePreference(pref);
					} else {
						final String summary = entry.getLastPlayed() != 0 ? entry.getLastPlayedString() : getContext().getString(R.string.game_properties_last_played_never);
						PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(pref, summary);
					}
				}
			}

			final Preference discPath = getPreferenceScreen().findPreference("__GAME_PROPERTIES_DISC_PATH__");
			final Preference clearDiscPath = getPreferenceScreen().findPreference("__GAME_PROPERTIES_CLEAR_DISC_PATH__");
			if (discPath != null && clearDiscPath != null) {
				// Both disc path rows are kept only for the Executable game type; for any other
				// type they are removed from the screen.
				if (entry.getType() != GameListEntry.GameType.Executable) {
					getPreferenceScreen().removePreference(discPath);
					getPreferenceScreen().removePreference(clearDiscPath);
				} else {
					updateDiscPathSummary();
					discPath.setOnPreferenceClickListener(new ListenerDispatcher(this, 4));
					clearDiscPath.setOnPreferenceClickListener(new BoundClickListener(this, 5));
				}
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode) {
				case 1: {
					// Request 1 carries the disc picked for the executable. Taking a persistable
					// read grant keeps the URI readable after restarts. If the grant fails, a
					// message is shown but the path is still stored.
					if (resultCode == Activity.RESULT_OK && data.getData() != null) {
						try {
							getContext().getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
						} catch (Exception e) {
							Toast.makeText(getContext(), "Failed to take persistable permission.", Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}

						// The disc path is saved as the URI's string form and the summary is
						// refreshed right away.
						parent.settingsFile.putString("EmuCore/DiscPath", data.getData().toString());
						updateDiscPathSummary();
					}
					break;
				}
				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}

		// Disable scroll bar fading.
		@Override
		public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			getListView().setScrollbarFadingEnabled(false);
		}

		// Clear and reset on the General tab may have changed EmuCore/DiscPath meanwhile.
		@Override
		public void onResume() {
			super.onResume();
			if (getPreferenceScreen().findPreference("__GAME_PROPERTIES_DISC_PATH__") != null)
				updateDiscPathSummary();
		}
	}

	public static abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
		public final GamePropertiesFragment parent;

		public BasePreferenceFragment(GamePropertiesFragment parent) {
			this.parent = parent;
		}

		public abstract void buildPreferences();

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// The data store is set before buildPreferences, so the rows created read and write
			// settingsFile.
			getPreferenceManager().setPreferenceDataStore(parent.settingsFile);
			// Routes dialog requests from this page's rows to onDisplayPreferenceDialog below.
			getPreferenceManager().setOnDisplayPreferenceDialogListener(this);

			buildPreferences();

			// Register this page so it is rebuilt when the settings are reset.
			parent.pages.add(this);
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Leaving the list keeps refreshPages from rebuilding a page whose view is gone.
			parent.pages.remove(this);
		}

		@Override
		public void onDisplayPreferenceDialog(Preference preference) {
			if (!(preference instanceof ListPreference)) {
				super.onDisplayPreferenceDialog(preference);
				return;
			} else {
				// Override ListPreference dialogs to insert "Use global setting".
				ListPreference lp = (ListPreference)preference;
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
				dialogBuilder.setTitle(lp.getTitle());

				CharSequence[] entries = lp.getEntries();
				// The entries shift up by one so that index 0 can hold the "use global setting"
				// choice.
				CharSequence[] newEntries = new CharSequence[entries.length + 1];
				newEntries[0] = getString(R.string.game_properties_use_global_setting);
				System.arraycopy(entries, 0, newEntries, 1, entries.length);

				// findIndexOfValue returns -1 when the current value is not among the entries, so
				// +1 checks item 0, the global choice. A value at entry 2 checks item 3.
				dialogBuilder.setSingleChoiceItems(newEntries, lp.findIndexOfValue(lp.getValue()) + 1, new DialogClickListener(lp, 5));

				dialogBuilder.setNegativeButton(R.string.dialog_cancel, DialogButtonListener.action10);
				dialogBuilder.create().show();
			}
		}

		// Disable scroll bar fading.
		@Override
		public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			getListView().setScrollbarFadingEnabled(false);
		}
	}

	/**
	 * SharedPreferences getters throw ClassCastException when the stored type differs, so the
	 * types are tried in turn: String, int, float, boolean, then string set. A set is copied only
	 * when it holds exactly one value, and a value of any other type is not copied. A match is
	 * written as a string and the method returns true; a missing key or no match returns false.
	 */
	public boolean copyPreference(SharedPreferences from, String key) {
		if (from.contains(key)) {
			// Try each stored value type in turn until one matches.
			String s_value = null;
			try {
				s_value = from.getString(key, null);
			} catch (ClassCastException mismatched) {
				try {
					s_value = String.valueOf(from.getInt(key, 0));
				} catch (ClassCastException mismatched2) {
					try {
						s_value = String.valueOf(from.getFloat(key, 0.f));
					} catch (ClassCastException mismatched3) {
						try {
							s_value = from.getBoolean(key, false) ? "true" : "false";
						} catch (ClassCastException mismatched4) {
							try {
								Set<String> set = from.getStringSet(key, null);
								if (set != null) {
									if (set.size() == 1) {
										s_value = set.iterator().next();
									} else {
										Log.e("GameProperties", FileHelper.format("%s has %d values, cannot copy", key, set.size()));
									}
								}
							} catch (ClassCastException mismatched5) {
							}
						}
					}
				}
			}

			// Each matched type has been turned into text here; for example, int 3 becomes "3" and
			// boolean true becomes "true".
			if (s_value != null) {
				settingsFile.putString(key, s_value);
				return true;
			}
		}
		return false;
	}

	/**
	 * For each element under the XML root, the first "key" attribute is passed to copyPreference
	 * unless it starts with "__". Any exception is printed and swallowed, so copying can stop
	 * partway, keeping the keys already written.
	 */
	public void copyDefaultsFromXml(SharedPreferences from, int resource) {
		final android.content.res.Resources resources = getContext().getResources();
		try (XmlResourceParser parser = resources.getXml(resource)) {
			int event;
			// Skips to the root element; a document with no elements copies nothing.
			while ((event = parser.next()) != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {}
			if (event != XmlPullParser.START_TAG) {
				return;
			}

			final int depth = parser.getDepth();
			// End tags of nested elements sit deeper than the root, so the loop goes on until the
			// root's own end tag or the end of the document.
			while (((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) && event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					final AttributeSet attributes = Xml.asAttributeSet(parser);
					for (int i = 0; i < attributes.getAttributeCount(); ++i) {
						if (attributes.getAttributeName(i).equals("key")) {
							final String key = attributes.getAttributeValue(i);
							// Keys starting with "__", such as the action and information rows
							// used in this file, are not stored settings, so they are skipped.
							if (!key.startsWith("__")) {
								copyPreference(from, key);
							}
							// Only the first "key" attribute of an element is used.
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
