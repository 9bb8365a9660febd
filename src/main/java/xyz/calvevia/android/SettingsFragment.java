/*
 * Builds the settings screen as nine swipeable pages with matching tabs, hosted in a ViewPager2.
 * The pager adapter maps each page index to either a generic preference page inflated from an XML
 * resource or a dedicated fragment for memory cards, controllers, BIOS images, hotkeys or advanced
 * options. The BIOS page builds its rows at runtime from the files NativeLibrary's data directory
 * holds and rebuilds them after an import. The memory-card page copies a picked document into
 * place through a temporary file and adds two per-slot categories. Results from the system file
 * pickers return through onActivityResult, matched on the request code each page uses.
 */
package xyz.calvevia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;

import callbacks.BoundClickListener;
import app.ui.listeners.DialogButtonListener;
import app.ui.listeners.GameOrBiosListener;
import app.ui.listeners.GameSettingsDialogListener;
import app.ui.listeners.HotkeySettingsFragment;
import app.ui.listeners.ListenerDispatcher;
import app.ui.listeners.MemoryCardSwapClickListener;
import app.ui.listeners.TabTitleOrDumpListener;
import xyz.calvevia.cturnip.R;

public class SettingsFragment extends Fragment {
	public SettingsPagerAdapter pagerAdapter;
	public ViewPager2 viewPager;

	// Adapter supplying the settings pages to the ViewPager2
	public static final class SettingsPagerAdapter extends FragmentStateAdapter {
		public SettingsPagerAdapter(@NonNull Fragment fragment) {
			super(fragment);
		}

		@Override
		public final int getItemCount() {
			// Must stay in step with the cases below: indices 0 to 8 each map to a page, and
			// anything else would yield an empty Fragment.
			return 9;
		}

		@NonNull
		@Override
		public final Fragment createFragment(int position) {
			switch (position) {
				case 0:
					return new PreferenceScreenFragment(R.xml.general_preferences);
				case 1:
					return new PreferenceScreenFragment(R.xml.system_preferences);
				case 2:
					return new PreferenceScreenFragment(R.xml.graphics_preferences);
				case 3:
					return new PreferenceScreenFragment(R.xml.audio_preferences);
				case 4:
					return new MemoryCardSettingsFragment();
				case 5:
					return new ControllerSettingsFragment();
				case 6:
					return new BiosSettingsFragment();
				case 7:
					return new HotkeySettingsFragment();
				case 8:
					return new AdvancedSettingsFragment();
				default:
					return new Fragment();
			}
		}
	}

	@Override
	public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Create the adapter
		pagerAdapter = new SettingsPagerAdapter(this);

		// Set up the ViewPager2 with the sections adapter.
		viewPager = view.findViewById(R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);

		// Set up the tabs using TabLayout and ViewPager2
		TabLayout tabs = view.findViewById(R.id.tab_layout);
		// TabLayoutMediator keeps the tabs in step with the pager; the third argument supplies
		// each tab's configuration.
		new TabLayoutMediator(tabs, viewPager, new BoundClickListener(this, 7)).attach();
	}

	@Override
	public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; the fragment manager adds the view to the container.
		return inflater.inflate(R.layout.fragment_settings_collection, container, false);
	}

	public static final class PreferenceScreenFragment extends PreferenceFragmentCompat {
		/**
		 * Needed so the framework can re-create the fragment; the resource id then comes back with
		 * the saved arguments.
		 */
		public PreferenceScreenFragment() {
			super();
		}

		// Kept in the arguments, so a page re-created through the no-argument constructor keeps its XML.
		public PreferenceScreenFragment(int xmlResId) {
			super();
			Bundle args = new Bundle();
			args.putInt("xmlResId", xmlResId);
			setArguments(args);
		}

		@Override
		public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// Keeps the scrollbar visible instead of fading it out, so long lists show their
			// length.
			getListView().setScrollbarFadingEnabled(false);
		}

		@Override
		public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Reads the id stored by the int constructor; requireArguments throws if the fragment
			// was built with no arguments.
			setPreferencesFromResource(requireArguments().getInt("xmlResId"), rootKey);
		}
	}

	public static class BiosSettingsFragment extends PreferenceFragmentCompat {
		/**
		 * Matched against the request code in onActivityResult; other codes are passed to the
		 * superclass.
		 */
		public int importRequestCode = 1;

		/**
		 * Holds the radio rows from the latest loadBiosList call; it is cleared along with the
		 * screen so rows are never duplicated.
		 */
		public ArrayList<RadioButtonPreference> biosPreferences = new ArrayList<>();

		public final void loadBiosList() {
			// Clearing first lets the method run again after an import without listing files
			// twice.
			getPreferenceScreen().removeAll();
			biosPreferences.clear();
			Preference importRow = new Preference(getContext());
			importRow.setTitle(R.string.settings_import_bios);
			importRow.setSummary(R.string.settings_summary_import_bios);
			importRow.setIcon(android.R.drawable.ic_input_add);
			importRow.setOnPreferenceClickListener(new BoundClickListener(this, 8));
			getPreferenceScreen().addPreference(importRow);

			String dataDirectory = NativeLibrary.getDataDirectory();
			String biosDirectory = Paths.get(dataDirectory, "bios").toAbsolutePath().toString();
			// The stored value is compared with the bare file name, not the full path, so only a
			// row whose name equals it starts checked.
			String selected = getPreferenceManager().getSharedPreferences().getString("Filenames/BIOS", null);

			// listFiles gives null when the directory is missing or unreadable, which leaves only
			// the import row.
			File[] files = new File(biosDirectory).listFiles();
			if (files != null) {
				for (File file : files) {
					String title = NativeLibrary.getBIOSDescription(file.getAbsolutePath());
					// Files that NativeLibrary gives no description for are left out of the list.
					if (title == null) {
						continue;
					}

					String key = file.getName();
					boolean isSelected = key.equals(selected);

					RadioButtonPreference biosPreference = new RadioButtonPreference(getContext(), null);
					biosPreference.setTitle(title);
					biosPreference.setSummary(key);
					biosPreference.setChecked(isSelected);
					biosPreference.setOnPreferenceClickListener(new GameOrBiosListener(this, key));
					// Icons follow the description prefix: a title such as "Japan v1.0" gets the
					// Japanese flag, and any unmatched prefix gets the help icon.
					if (title.startsWith("USA")) {
						biosPreference.setIcon(R.drawable.flag_us);
					} else if (title.startsWith("Europe")) {
						biosPreference.setIcon(R.drawable.flag_eu);
					} else if (title.startsWith("Japan")) {
						biosPreference.setIcon(R.drawable.flag_jp);
					} else {
						biosPreference.setIcon(R.drawable.ic_baseline_help_24);
					}

					getPreferenceScreen().addPreference(biosPreference);
					biosPreferences.add(biosPreference);
				}
			}
		}

		@Override
		public final void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode != importRequestCode) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}

			// A cancelled picker is ignored; data is read only after RESULT_OK.
			if (resultCode != Activity.RESULT_OK) {
				return;
			}

			Uri uri = data.getData();
			// The list is rebuilt only when the import reports success, so the new file shows up
			// with its description.
			if (NativeLibrary.importBIOS(getContext(), uri)) {
				// Reload the list.
				loadBiosList();
			}
		}

		@Override
		public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			getListView().setScrollbarFadingEnabled(false);
		}

		@Override
		public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// The screen starts empty and is filled entirely in code, since BIOS rows depend on
			// the files present.
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
			setPreferenceScreen(screen);

			loadBiosList();
		}
	}

	public static class MemoryCardSettingsFragment extends PreferenceFragmentCompat {
		/**
		 * Static and shared by every instance, one entry per slot; each onCreatePreferences call
		 * replaces both entries.
		 */
		public final static MemoryCardNamePreference[] memoryCardPreferences = new MemoryCardNamePreference[2];

		public final void importMemoryCard(String cardName, Uri sourceUri) {
			// The stream opened here is closed by try-with-resources even when the copy fails.
			try (InputStream input = getContext().getContentResolver().openInputStream(sourceUri)) {
				String destPath = NativeLibrary.getMemoryCardPath(cardName);
				File finalFile = new File(destPath);
				// Data goes to a ".tmp" sibling first, so an existing card is replaced only after
				// the whole copy has finished.
				File tmpFile = new File(destPath + ".tmp");

				try (FileOutputStream output = new FileOutputStream(tmpFile)) {
					byte[] buffer = new byte[512 * 1024];
					int bytesRead;
					int totalRead = 0;
					// 70 MiB, which is 73,400,320 bytes; the check runs after each write, so with
					// full 512 KiB reads, 140 reads reach exactly 70 MiB and pass, and the 141st
					// read brings the total to 70.5 MiB and aborts.
					int maxSize = 70 * 1024 * 1024;

					while ((bytesRead = input.read(buffer)) > 0) {
						output.write(buffer, 0, bytesRead);
						totalRead += bytesRead;
						if (totalRead > maxSize) {
							output.close();
							tmpFile.delete();
							throw new IOException(getString(R.string.memory_card_import_too_large));
						}
					}
				} catch (IOException e) {
					// Removes the partial temporary file on any write or read error, then rethrows
					// so the outer catch reports it.
					tmpFile.delete();
					throw e;
				}

				// The rename is the only step that touches the final card file.
				if (!tmpFile.renameTo(finalFile)) {
					tmpFile.delete();
					throw new IOException("Failed to rename temporary file.");
				}

				input.close();
				Toast.makeText(getContext(), getString(R.string.memory_card_imported, cardName), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				// Every failure, including the size limit and a failed rename, ends here as a long
				// toast showing the exception message.
				Toast.makeText(getContext(), "Failed to import memory card: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public final void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request code 2 is the memory-card picker result; every other code goes to the
			// superclass.
			if (requestCode == 2) {
				if (resultCode == Activity.RESULT_OK) {
					Uri cardFile = data.getData();
					String cardName = FileHelper.getDocumentNameFromUri(getContext(), cardFile);
					// The extension check is case-sensitive, so "CARD.PS2" is rejected just as a
					// missing name is.
					if (cardName != null && cardName.endsWith(".ps2")) {
						// Non-null card info means a card with this name already exists, so
						// overwriting needs confirmation; the positive-button listener receives
						// the name and URI.
						if (NativeLibrary.getMemoryCardInfo(cardName) != null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setMessage(getString(R.string.memory_card_import_already_exists, cardName));
							builder.setPositiveButton(R.string.dialog_yes, new GameSettingsDialogListener(this, cardName, cardFile, 4));
							builder.setNegativeButton(R.string.dialog_no, DialogButtonListener.action18);
							AlertDialog dialog = builder.create();
							dialog.show();
						} else {
							importMemoryCard(cardName, cardFile);
						}
					} else {
						Toast.makeText(getContext(), "Memory card file must have a .ps2 extension.", Toast.LENGTH_LONG).show();
					}
				}
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

		@Override
		public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			getListView().setScrollbarFadingEnabled(false);
		}

		@Override
		public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.memory_card_preferences, rootKey);

			// set up the buttons
			Preference preference = getPreferenceScreen().findPreference("__CREATE_NEW_MEMORY_CARD__");
			// Each action row is wired only if the XML defines it, so a missing key is skipped and
			// does not fail.
			if (preference != null) {
				preference.setOnPreferenceClickListener(new MemoryCardSwapClickListener(this, 0));
			}

			preference = getPreferenceScreen().findPreference("__IMPORT_MEMORY_CARD__");
			if (preference != null) {
				preference.setOnPreferenceClickListener(new ListenerDispatcher(this, 7));
			}

			preference = getPreferenceScreen().findPreference("__SWAP_MEMORY_CARDS__");
			if (preference != null) {
				preference.setOnPreferenceClickListener(new MemoryCardSwapClickListener(this, 1));
			}

			// Adds one category for each of slots 1 and 2 after the XML rows, each with an enable
			// switch and a name row.
			for (int card = 1; card <= 2; card++) {
				PreferenceCategory preferenceCategory = new PreferenceCategory(getContext(), null);
				preferenceCategory.setTitle(getContext().getString(R.string.memory_card_category_title, card));
				preferenceCategory.setIconSpaceReserved(false);
				getPreferenceScreen().addPreference(preferenceCategory);

				SwitchPreferenceCompat enablePreference = new SwitchPreferenceCompat(getContext());
				enablePreference.setKey(FileHelper.format("MemoryCards/Slot%d_Enable", card));
				// The condition holds for both slots, so each switch defaults to on.
				enablePreference.setDefaultValue(card <= 2);
				enablePreference.setTitle(R.string.memory_card_enabled);
				enablePreference.setSummary(R.string.memory_card_enabled_summary);
				enablePreference.setIconSpaceReserved(false);

				preferenceCategory.addPreference(enablePreference);

				memoryCardPreferences[card - 1] = new MemoryCardNamePreference(getContext());
				memoryCardPreferences[card - 1].setTitle(R.string.memory_card_name);
				// Ties the name row to its slot number, card 1 or card 2.
				memoryCardPreferences[card - 1].setSelectedSlot(card);

				preferenceCategory.addPreference(memoryCardPreferences[card - 1]);
			}
		}
	}

	public static class AdvancedSettingsFragment extends PreferenceFragmentCompat {
		@Override
		public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			getListView().setScrollbarFadingEnabled(false);
		}

		@Override
		public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.advanced_preferences, rootKey);

			// Device text is the manufacturer followed by the device name, with one space between
			// them.
			String deviceInfo = FileHelper.format("%s %s", Build.MANUFACTURER, Build.DEVICE);
			PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(getPreferenceScreen(), "__DEVICE_INFO__", deviceInfo);
			String driverInfo = NativeLibrary.getDriverInfo();
			// Falls back to a localized "unavailable" string when NativeLibrary returns no driver
			// info.
			PreferenceHelpers.fillInformationPreferenceAndMakeCopyable(getPreferenceScreen(), "__DRIVER_INFO__", driverInfo == null ? getContext().getString(R.string.settings_driver_info_unavailable) : driverInfo);

			// The GS dump row gets its listener only while an emulation thread exists; otherwise
			// null is passed.
			PreferenceHelpers.bindPreferenceClick(getPreferenceScreen(), "__SAVE_GS_DUMP__", NativeLibrary.hasEmulationThread() ? TabTitleOrDumpListener.SAVE_GS_DUMP : null);
		}
	}
}
