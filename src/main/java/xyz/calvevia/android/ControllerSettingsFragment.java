/*
 * Builds a tabbed controller settings screen on a ViewPager2 with these pages in order: a general
 * page, a touchscreen page, one page per active pad slot, two USB device pages, and a hotkey page.
 * onViewCreated reads the multitap flags to fill portCount, portTitles and portTargets, and it
 * must do so before the pager adapter reads them. Every page reads and writes through the host:
 * its gameSettings ini store when per-game mode is on, and its shared bindingPreferences list of
 * live binding entries. resetDefaults copies all controller keys between stores through
 * SettingsStore; profile saving and the reset to global settings both use it.
 */
package xyz.calvevia.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import callbacks.BoundClickListener;
import app.ui.listeners.ControllerSettingsClickListener;
import app.ui.listeners.ControllerSettingsListener;
import app.ui.listeners.DialogButtonListener;
import app.ui.listeners.GameListMenuListener;
import app.ui.listeners.InputProfileDialogListener;
import app.ui.listeners.IniPreferenceStore;
import app.ui.listeners.LoadProfileClickListener;
import app.ui.listeners.PadSettingsChangeListener;
import app.ui.listeners.PreferenceChangeListener;
import app.ui.listeners.PreferenceClickListener;
import app.ui.listeners.SettingsStore;
import androidx.preference.PreferenceDataStore;
import xyz.calvevia.cturnip.R;

public class ControllerSettingsFragment extends Fragment {
  /**
   * Each value is a pad number minus one. onViewCreated maps 0 and 1 to the base pads of ports 1
   * and 2, 2 to 4 to port 1's multitap slots B to D, and 5 to 7 to port 2's slots B to D, so tab
   * targets run 1, 3, 4, 5, then 2, 6, 7, 8.
   */
  public static final int[] PORT_ORDER =
      new int[] {0, 2, 3, 4, 1, 5, 6, 7}; // Port 1 and its multitap slots, then port 2 and its multitap slots
  /**
   * Indexed by the multitap slot derived in onViewCreated: 0 for the base pad, 1 to 3 for the
   * extra slots.
   */
  public static final char[] PORT_LETTERS = new char[] {'A', 'B', 'C', 'D'};
  public ControllerSettingsHost settingsHost;
  public ViewPager2 viewPager;
  public ControllerPagerAdapter pagerAdapter;
  public IniPreferenceStore gameSettings;
  public ControllerBindings touchscreenController;
  /**
   * Shared by every page: populate methods add each InputBindingPreference they create, and the
   * clear methods remove them before emptying their categories, so the list holds only entries on
   * screen.
   */
  public final ArrayList<InputBindingPreference> bindingPreferences = new ArrayList<>();
  /**
   * When set, it is attached to the touchscreen page's View preference; when null, that preference
   * gets no listener.
   */
  public Preference.OnPreferenceChangeListener viewChangeListener;
  /**
   * Called by GameSettingsFragment.resetToGlobalSettings after the per-game store is refilled; may
   * be null.
   */
  public ResetCallback resetListener;
  public ActionCallback completionListener;
  /**
   * Number of pad tabs: 1 per port, or 4 for a port with a multitap, so 2, 5 or 8.
   */
  public int portCount = 0;
  public String[] portTitles = null;
  /**
   * Parallel to portTitles; holds the 1-based pad number that each pad tab edits, read by the
   * pager adapter.
   */
  public int[] portTargets = null;

  public interface ControllerSettingsHost {

  }

  public interface ResetCallback {
    void onReset();
  }

  public interface ActionCallback {
    void onComplete();
  }

  /**
   * With load true it lists existing profiles. With load false it lists them plus a trailing
   * "create new" entry, so the dialog is never empty when saving. The chosen item is handled by
   * InputProfileDialogListener, which receives the same items array.
   */
  public final void showInputProfileDialog(boolean load) {
    List<String> profileNames = NativeLibrary.getInputProfileNames();
    // Loading needs at least one profile; an empty list only shows a toast and no dialog.
    if (load && profileNames.isEmpty()) {
      Toast.makeText(getContext(), R.string.no_input_profiles_available, Toast.LENGTH_LONG).show();
      return;
    }

    if (!load) {
      // Appended last, so its index is profileNames.size() before the add; this list came from the
      // native call and is changed in place.
      profileNames.add(getString(R.string.create_new_input_profile));
    }

    // Copied into an array because both setItems and the listener take a String array.
    String[] items = new String[profileNames.size()];
    profileNames.toArray(items);
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
    dialogBuilder.setTitle(R.string.input_profile_name);
    dialogBuilder.setItems(
        items,
        new InputProfileDialogListener(
            this, load, items));
    dialogBuilder.setNegativeButton(R.string.dialog_cancel, DialogButtonListener.action5);
    dialogBuilder.create().show();
  }

  /**
   * Builds an ini store on the profile's path, runs resetDefaults into it and reports the result
   * with a toast.
   */
  public final void importInputProfile(String profileName) {
    // Copy the current controller settings into the profile's file.
    IniPreferenceStore profileStore =
        new IniPreferenceStore(NativeLibrary.getInputProfilePath(profileName));
    // The per-game store is the source only in per-game mode; otherwise null is passed and
    // SettingsStore works from the context.
    resetDefaults(
        getContext(), isUsingGameSettings() ? gameSettings : null, profileStore);
    // loadFailed is checked after the copy; when set, the profile is still written but the user is
    // warned it may be unusable.
    if (profileStore.loadFailed) {
      Toast.makeText(
              getContext(), "Input profile saved with errors, it may not be usable.", Toast.LENGTH_LONG)
          .show();
    } else {
      Toast.makeText(
              getContext(), getString(R.string.input_profile_saved, profileName), Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * True only when a per-game store exists and its flag is set; a missing key counts as false.
   */
  public final boolean isUsingGameSettings() {
    return (gameSettings != null && gameSettings.getBoolean("Pad/UseGameSettingsForController", false));
  }

  /**
   * Inflates the tab layout and pager; all page setup waits for onViewCreated, once the views
   * exist.
   */
  @Override
  public final View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_controller_settings, container, false);
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    // Per-game mode reads the flags from the ini store; readMultitapFlags still falls back to
    // shared preferences for any key the store lacks.
    boolean[] usedMultitaps = readMultitapFlags(prefs, isUsingGameSettings() ? gameSettings : null);
    // For example, a multitap on port 1 only gives 4 + 1 = 5 tabs.
    portCount = (usedMultitaps[0] ? 4 : 1) + (usedMultitaps[1] ? 4 : 1);
    portTitles = new String[portCount];
    portTargets = new int[portCount];
    int index = 0;
    // Walks PORT_ORDER so tabs come out grouped by port, and skips the multitap slots of any port
    // without a multitap.
    for (int pad = 0; pad < PORT_ORDER.length; pad++) {
      final int padValue = PORT_ORDER[pad];
      // Values above 4 belong to port 2 (index 1), values 2 to 4 to port 1 (index 0), and 0 and 1
      // are their own port index. For example, 5 gives port index 1 and 3 gives port index 0.
      final int port = padValue > 4 ? 1 : (padValue > 1 ? 0 : padValue);
      final boolean isMultitap = padValue >= 2;
      if (isMultitap && !usedMultitaps[port]) {
        continue;
      }
      // Slot within the multitap: value 6 gives 6 - 4 = 2 (letter C), value 3 gives 3 - 1 = 2
      // (also C), and the base pads give 0 (A).
      final int multiTap = padValue > 4 ? padValue -4 : (padValue > 1 ? padValue - 1 : 0);
      final String portName = getString(R.string.controller_settings_tab_port, port + 1);
      // The letter is added only when that port has a multitap, so without multitaps each tab
      // shows just the port name.
      portTitles[index] = usedMultitaps[port] ? (portName + PORT_LETTERS[multiTap]) : portName;
      // Converts the 0-based value back to the 1-based pad number used in "Pad%d" keys; value 5
      // becomes pad 6.
      portTargets[index] = 1 + padValue;
      index++;
    }
    // Created only after portCount and portTargets are filled, because getItemCount and
    // createFragment read them.
    pagerAdapter = new ControllerPagerAdapter(this);
    viewPager = view.findViewById(R.id.view_pager);
    viewPager.setAdapter(pagerAdapter);

    TabLayout tabLayout = view.findViewById(R.id.tab_layout);
    TabLayoutMediator mediator =
        new TabLayoutMediator(
            tabLayout, viewPager, new BoundClickListener(this, 2));
    // TabLayoutMediator.attach throws if the ViewPager2 has no adapter yet, so it must follow
    // setAdapter.
    mediator.attach();
  }

  public static final class GameSettingsFragment extends ControllerSettingsFragment.BasePreferenceFragment {
    public GameSettingsFragment(ControllerSettingsFragment fragment) {
      super(fragment, R.xml.controller_preferences);
    }

    /**
     * Fills the per-game ini store from global settings by passing null as the source and the game
     * store as the target. It then sets both flags so the game keeps using its own controller
     * config, and notifies resetListener if one is set.
     */
    public final void resetToGlobalSettings() {
      Toast.makeText(getContext(), R.string.per_game_controller_config_reset, Toast.LENGTH_LONG).show();
      resetDefaults(getContext(), null, host.gameSettings);
      // The flags are written after resetDefaults so that the copy cannot overwrite them.
      host.gameSettings.putBoolean("Pad/GameSettingsInitialized", true);
      host.gameSettings.putBoolean("Pad/UseGameSettingsForController", true);
      final ResetCallback cb = host.resetListener;
      if (cb != null) {
        cb.onReset();
      }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      // The base class picks the data store and inflates the XML; the lookups below need that
      // screen to exist.
      super.onCreatePreferences(savedInstanceState, rootKey);
      final IniPreferenceStore gameSettings = host.gameSettings;
      final boolean hasGameSettings = gameSettings != null;
      final boolean usingGameSettings = hasGameSettings && gameSettings.getBoolean("Pad/UseGameSettingsForController", false);

      final Preference useGameSettings = getPreferenceScreen().findPreference("Pad/UseGameSettingsForController");
      if (useGameSettings != null) {
        // The per-game toggle can only work when a game store exists; otherwise it is disabled and
        // its summary says why.
        useGameSettings.setEnabled(hasGameSettings);
        if (hasGameSettings) {
          ((TwoStatePreference) useGameSettings).setChecked(usingGameSettings);
          useGameSettings.setOnPreferenceChangeListener(new PadSettingsChangeListener(this, 0));
        } else {
          useGameSettings.setSummary(R.string.per_game_controller_unavailable);
        }
      }

      // Per-game mode wires Copy Global Settings and removes Reset To Defaults; global
      // mode does the reverse.
      if (usingGameSettings) {
        // Only one of Copy Global Settings and Reset To Defaults stays on the screen; each is
        // removed through its parent group, not the root.
        setClickListener(
            "Pad/CopyGlobalSettings",
            new LoadProfileClickListener(this, 0));

        final Preference resetToDefaults = getPreferenceScreen().findPreference("Pad/ResetToDefaults");
        if (resetToDefaults != null) {
          resetToDefaults.getParent().removePreference(resetToDefaults);
        }
      } else {
        final Preference copyGlobalSettings = getPreferenceScreen().findPreference("Pad/CopyGlobalSettings");
        if (copyGlobalSettings != null) {
          copyGlobalSettings.getParent().removePreference(copyGlobalSettings);
        }
        setClickListener("Pad/ResetToDefaults", new PadSettingsChangeListener(this, 1));
      }
      // The load and save profile entries are wired in both modes.
      setClickListener(
          "Pad/LoadInputProfile",
          new LoadProfileClickListener(this, 1));
      setClickListener("Pad/SaveInputProfile", new PadSettingsChangeListener(this, 2));

      // The two multitap toggles get different listener instances; both change the number of pad
      // tabs.
      final LoadProfileClickListener multitapListener = new LoadProfileClickListener(this, 2);
      final Preference multitap1 = getPreferenceScreen().findPreference("Pad/MultitapPort1");
      if (multitap1 != null) {
        multitap1.setOnPreferenceChangeListener(multitapListener);
      }
      final PadSettingsChangeListener multitap2Listener = new PadSettingsChangeListener(this, 3);
      final Preference multitap2 = getPreferenceScreen().findPreference("Pad/MultitapPort2");
      if (multitap2 != null) {
        multitap2.setOnPreferenceChangeListener(multitap2Listener);
      }
    }
  }

  public static final class TouchscreenSettingsFragment extends ControllerSettingsFragment.BasePreferenceFragment {
    public TouchscreenSettingsFragment(ControllerSettingsFragment fragment) {
      super(fragment, R.xml.touchscreen_controller_preferences);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      super.onCreatePreferences(savedInstanceState, rootKey);

      // Without a touchscreen controller the five layout actions are disabled and get no click
      // listeners at all.
      final boolean touchscreenPresent = host.touchscreenController != null;
      setPreferenceEnabled("TouchscreenController/AddRemoveButtons", touchscreenPresent);
      setPreferenceEnabled("TouchscreenController/EditPositions", touchscreenPresent);
      setPreferenceEnabled("TouchscreenController/EditScale", touchscreenPresent);
      setPreferenceEnabled("TouchscreenController/ToggleButtons", touchscreenPresent);
      setPreferenceEnabled("TouchscreenController/ResetLayout", touchscreenPresent);
      if (touchscreenPresent) {
        setClickListener("TouchscreenController/AddRemoveButtons", new ControllerSettingsClickListener(this, 0));
        setClickListener("TouchscreenController/ToggleButtons", new PreferenceClickListener(this, 0));
        setClickListener("TouchscreenController/EditPositions", new ControllerSettingsClickListener(this, 1));
        setClickListener("TouchscreenController/EditScale", new PreferenceClickListener(this, 1));
        setClickListener("TouchscreenController/ResetLayout", new ControllerSettingsClickListener(this, 2));
      }

      // The listener comes from the host and is attached only when both the preference and the
      // listener exist.
      final Preference viewPref = getPreferenceScreen().findPreference("TouchscreenController/View");
      if (viewPref != null) {
        final Preference.OnPreferenceChangeListener listener = host.viewChangeListener;
        if (listener != null) {
          viewPref.setOnPreferenceChangeListener(listener);
        }
      }
    }
  }

  /**
   * Base for every page: keeps the host and an XML resource id. Pages that build their screen in
   * code pass 0 and override onCreatePreferences without calling this one.
   */
  public static class BasePreferenceFragment extends PreferenceFragmentCompat {
    public final ControllerSettingsFragment host;
    public final int xmlResId;

    public BasePreferenceFragment(ControllerSettingsFragment fragment, int xmlResId) {
      host = fragment;
      this.xmlResId = xmlResId;
    }

    /**
     * A key missing from the current screen is ignored, which lets XML files differ without
     * breaking setup.
     */
    public final void setClickListener(String key, Preference.OnPreferenceClickListener listener) {
      final Preference p = getPreferenceScreen().findPreference(key);
      if (p != null) {
        p.setOnPreferenceClickListener(listener);
      }
    }

    public final void setPreferenceEnabled(String key, boolean enabled) {
      final Preference p = getPreferenceScreen().findPreference(key);
      if (p != null) {
        p.setEnabled(enabled);
      }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Keeps the scrollbar always shown on long pages.
      getListView().setScrollbarFadingEnabled(false);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      // The data store must be set before inflation so that the inflated preferences load and save
      // through the per-game ini store; otherwise they use the default shared preferences.
      if (host.isUsingGameSettings()) {
        getPreferenceManager().setPreferenceDataStore(host.gameSettings);
      }
      setPreferencesFromResource(xmlResId, rootKey);
    }
  }

  public static final class HotkeySettingsFragment extends ControllerSettingsFragment.BasePreferenceFragment {
    public final HotkeyInfo[] hotkeys;

    public HotkeySettingsFragment(ControllerSettingsFragment fragment) {
      super(fragment, 0);
      // The hotkey list is fetched once per page instance; a null result leaves the page empty.
      hotkeys = NativeLibrary.getHotkeyInfoList();
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getContext());

      if (hotkeys != null) {
        final HashMap<String, PreferenceCategory> groups = new HashMap<>();
        // Hotkeys go into one category per distinct category name, each created the first time it
        // is seen, so categories and entries keep the list's order.
        for (HotkeyInfo info : hotkeys) {
          PreferenceCategory group = null;

          if (groups.containsKey(info.getCategory())) {
            group = groups.get(info.getCategory());
          }
          if (group == null) {
            group = new PreferenceCategory(getContext(), null);
            group.setTitle(info.getCategory());
            group.setIconSpaceReserved(false);
            groups.put(info.getCategory(), group);
            root.addPreference(group);
          }

          final InputBindingPreference p = new InputBindingPreference(getContext(), null);
          p.bindingName = info.getName();
          p.displayName = info.getDisplayName();
          // These type and icon codes are read by InputBindingPreference.
          p.bindingType = 1;
          p.iconType = 3;
          p.setKey(info.getBindingConfigKey());
          p.refreshSummary();
          group.addPreference(p);
          // Hotkey entries join the shared list like pad bindings, but no clear method in this
          // class removes them.
          host.bindingPreferences.add(p);
        }
      }

      if (host.isUsingGameSettings()) {
        getPreferenceManager().setPreferenceDataStore(host.gameSettings);
      }

      // The screen is installed last, after all categories and entries have been added to it.
      setPreferenceScreen(root);
    }
  }

  /**
   * Builds the key with the index filled in; index 1 gives "USB1/Type".
   */
  public static String getUsbTypeKey(int usbIndex) {
    return FileHelper.format("USB%d/Type", usbIndex);
  }

  /**
   * For example, index 2 and a device id gives "USB2/<device id>_subtype". The stored value is the
   * decimal index of the subtype.
   */
  public static String getUsbSubtypeKey(int usbIndex, String typeName) {
    return FileHelper.format("USB%d/%s_subtype", usbIndex, typeName);
  }

  public static final class UsbDeviceFragment extends ControllerSettingsFragment.BasePreferenceFragment {
    public final int port;
    /**
     * Static, so device ids and labels are loaded once per process and shared by both USB pages;
     * ids and labels are parallel arrays used as list values and entries.
     */
    public static String[] usbDeviceIds;
    public static String[] usbDeviceLabels;
    public String deviceName;
    public int subtypeIndex;
    public PreferenceCategory bindingsCategory;
    public PreferenceCategory settingsCategory;
    public Preference clearBindingsPreference;
    /**
     * Guards the one-time native load of the two name arrays.
     */
    public static boolean usbDeviceNamesLoaded = false;

    public ListPreference subtypePreference;

    public UsbDeviceFragment(ControllerSettingsFragment fragment, int usbIndex) {
      super(fragment, 0);
      port = usbIndex;
      deviceName = null;
      subtypeIndex = 0;
    }

    /**
     * Reads the stored subtype index for the current deviceName from the active store. Negative,
     * non-numeric or otherwise failing values leave the index at 0.
     */
    public final void loadSubtypeIndex() {
      int index = 0;
      try {
        index =
            host.isUsingGameSettings()
                ? Integer.parseUnsignedInt(
                    host.gameSettings.getString(getUsbSubtypeKey(port, deviceName), "0"))
                : Integer.parseUnsignedInt(getPreferenceManager().getSharedPreferences().getString(getUsbSubtypeKey(port, deviceName), "0"));
      } catch (Exception e) {
        // An unreadable subtype falls back to the first one.
      }
      subtypeIndex = index;
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      if (host.isUsingGameSettings()) {
        getPreferenceManager().setPreferenceDataStore(host.gameSettings);
      }
      setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getContext()));
      final PreferenceScreen root = getPreferenceScreen();

      // The device type key defaults to "None", so an unset port shows no device.
      deviceName = host.isUsingGameSettings() ? host.gameSettings.getString(getUsbTypeKey(port), "None") : getPreferenceManager().getSharedPreferences().getString(getUsbTypeKey(port), "None");
      // This must run after deviceName is set, because the subtype key includes the device name.
      loadSubtypeIndex();

      if (!usbDeviceNamesLoaded) {
        usbDeviceNamesLoaded = true;
        usbDeviceIds = NativeLibrary.getUSBDeviceNames(false);
        usbDeviceLabels = NativeLibrary.getUSBDeviceNames(true);
      }

      // Device chooser, stored under USB<port>/Type and using the screen's data store so per-game
      // mode stays consistent.
      final ListPreference p = new ListPreference(getContext(), null);
      p.setEntries(usbDeviceLabels);
      p.setEntryValues(usbDeviceIds);
      p.setDefaultValue("None");
      p.setPreferenceDataStore(root.getPreferenceDataStore());
      p.setKey(getUsbTypeKey(port));
      p.setTitle(R.string.settings_usb_device);
      p.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
      p.setIconSpaceReserved(false);
      p.setOnPreferenceChangeListener(new PreferenceChangeListener(this, 0));
      // Fixed orders 0 to 4 (device, subtype, clear, bindings, settings) keep the layout stable
      // when these items are removed and re-added after a device change.
      p.setOrder(0);
      root.addPreference(p);

      // The clear entry and both categories are built here but only added to the screen by
      // populateUsbDevice when the device has bindings or settings.
      clearBindingsPreference = new Preference(getContext());
      clearBindingsPreference.setTitle(R.string.controller_settings_clear_controller_bindings);
      clearBindingsPreference.setSummary(R.string.controller_settings_summary_clear_controller_bindings);
      clearBindingsPreference.setIconSpaceReserved(false);
      clearBindingsPreference.setOnPreferenceClickListener(new BoundClickListener(this, 3));
      clearBindingsPreference.setOrder(2);

      bindingsCategory = new PreferenceCategory(getContext(), null);
      bindingsCategory.setTitle(R.string.controller_settings_category_bindings);
      bindingsCategory.setIconSpaceReserved(false);
      bindingsCategory.setOrder(3);

      settingsCategory = new PreferenceCategory(getContext(), null);
      settingsCategory.setTitle(R.string.controller_settings_category_settings);
      settingsCategory.setIconSpaceReserved(false);
      settingsCategory.setOrder(4);

      populateUsbDevice(false);
    }

    @SuppressLint("DefaultLocale")
    public final void populateUsbDevice(boolean unchangedDevice) {
      // Adds the entries for deviceName and subtypeIndex. With unchangedDevice true, the subtype
      // list already on screen is kept and only the bindings and settings are rebuilt.
      final PreferenceScreen root = getPreferenceScreen();
      final String[] subtypes = NativeLibrary.getUSBDeviceSubtypes(deviceName);
      final InputBindingInfo[] bindings = NativeLibrary.getUSBDeviceBinds(deviceName, subtypeIndex, true);
      final SettingInfo[] settings = NativeLibrary.getUSBDeviceSettings(deviceName, subtypeIndex);
      final PreferenceDataStore dataStore = root.getPreferenceDataStore();

      if (!unchangedDevice && subtypes != null) {
        // List values are the index strings "0", "1", …, matching what loadSubtypeIndex parses
        // back.
        final String[] values = new String[subtypes.length];
        for (int i = 0; i < subtypes.length; i++) {
          values[i] = String.valueOf(i);
        }

        subtypePreference = new ListPreference(getContext(), null);
        subtypePreference.setEntries(subtypes);
        subtypePreference.setEntryValues(values);
        subtypePreference.setDefaultValue("0");
        subtypePreference.setPreferenceDataStore(dataStore);
        subtypePreference.setKey(getUsbSubtypeKey(port, deviceName));
        subtypePreference.setTitle(R.string.settings_usb_subtype);
        subtypePreference.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
        subtypePreference.setIconSpaceReserved(false);
        subtypePreference.setOnPreferenceChangeListener(new PreferenceChangeListener(this, 1));
        subtypePreference.setOrder(1);
        root.addPreference(subtypePreference);
      }

      // A device with no bindings gets neither the clear entry nor the bindings category.
      if (bindings != null) {
        root.addPreference(clearBindingsPreference);
        root.addPreference(bindingsCategory);
        for (InputBindingInfo binding : bindings) {
          final InputBindingPreference p = new InputBindingPreference(getContext(), null);
          p.setPreferenceDataStore(dataStore);
          p.padIndex = port;
          p.bindingName = binding.getName();
          p.displayName = binding.getDisplayName();
          p.bindingType = 1;
          p.iconType = 1;
          // Binding keys follow USB<port>/<device>_<binding>, the same pattern resetDefaults
          // copies.
          p.setKey(FileHelper.format("USB%d/%s_%s", port, deviceName, binding.getName()));
          p.refreshSummary();
          bindingsCategory.addPreference(p);
          host.bindingPreferences.add(p);
        }
      }

      // Setting entries are created by SettingInfo under the base key USB<port>/<device>_ and are
      // not added to the shared binding list.
      if (settings != null) {
        root.addPreference(settingsCategory);
        final String baseKey = FileHelper.format("USB%d/%s_", port, deviceName);
        for (SettingInfo setting : settings) {
          final Preference p = setting.createPreference(getContext(), baseKey);
          if (p != null) {
            settingsCategory.addPreference(p);
          }
        }
      }
    }

    /**
     * Undoes populateUsbDevice. The subtype list goes only when the device itself changed and one
     * exists, so a pure subtype change keeps it.
     */
    public final void clearDevicePreferences(boolean unchangedDevice) {
      final PreferenceScreen root = getPreferenceScreen();

      if (!unchangedDevice && subtypePreference != null) {
        root.removePreference(subtypePreference);
        subtypePreference = null;
      }

      // Entries are removed from the shared list before removeAll, because after that the category
      // has nothing left to iterate.
      for (int i = 0; i < bindingsCategory.getPreferenceCount(); i++) {
        host.bindingPreferences.remove(bindingsCategory.getPreference(i));
      }
      bindingsCategory.removeAll();
      // The categories and the clear entry are detached from the root but kept in fields, so
      // populateUsbDevice can add them again.
      root.removePreference(bindingsCategory);
      root.removePreference(clearBindingsPreference);

      for (int i = 0; i < settingsCategory.getPreferenceCount(); i++) {
        host.bindingPreferences.remove(settingsCategory.getPreference(i));
      }
      settingsCategory.removeAll();
      root.removePreference(settingsCategory);
    }

    /**
     * Clears the stored binding of each InputBindingPreference in the category from the ini store;
     * entries of other types are skipped.
     */
    public static void clearBindingStore(IniPreferenceStore settingsStore, PreferenceCategory category) {
      for (int i = 0; i < category.getPreferenceCount(); i++) {
        final Preference p = category.getPreference(i);
        if (p instanceof InputBindingPreference) {
          final InputBindingPreference ibp = (InputBindingPreference) p;
          ibp.clearBindingStore(settingsStore);
        }
      }
    }

    /**
     * Same as clearBindingStore, but writes the removals into the given shared-preferences editor;
     * the caller commits it.
     */
    public static void clearBindingPrefs(SharedPreferences.Editor editor, PreferenceCategory category) {
      for (int i = 0; i < category.getPreferenceCount(); i++) {
        final Preference p = category.getPreference(i);
        if (p instanceof InputBindingPreference) {
          final InputBindingPreference ibp = (InputBindingPreference) p;
          ibp.clearBindingPrefs(editor);
        }
      }
    }
  }

  /**
   * For example, pad 3 gives "Pad3/Type".
   */
  public static String getPadTypeKey(int pad) {
    return FileHelper.format("Pad%d/Type", pad);
  }

  public static String getControllerType(SharedPreferences sharedPreferences, int pad) {
    String key = getPadTypeKey(pad);
    // Only pad 1 defaults to a controller; every other pad defaults to "None".
    String defaultType = pad == 1 ? "DualShock2" : "None";
    return sharedPreferences.getString(key, defaultType);
  }

  /**
   * Same defaults as getControllerType, but read from an ini store for per-game mode.
   */
  public static String readControllerType(IniPreferenceStore settingsStore, int pad) {
    String key = getPadTypeKey(pad);
    String defaultType = pad == 1 ? "DualShock2" : "None";
    return settingsStore.getString(key, defaultType);
  }

  /**
   * One page per pad tab. The skeleton is built once; populatePadPreferences and
   * clearPadPreferences only show or hide the two action entries and fill or empty the categories.
   */
  public static final class PadSettingsFragment extends ControllerSettingsFragment.BasePreferenceFragment {
    /**
     * Built once in onCreatePreferences and kept for the life of the page; they are shown, hidden
     * and refilled when the controller type changes.
     */
    public PreferenceCategory bindingsCategory;
    public PreferenceCategory macrosCategory;
    public PreferenceCategory vibrationCategory;
    public PreferenceCategory settingsCategory;
    public Preference clearBindingsPreference;
    public Preference automaticMappingPreference;

    public final int port;

    public PadSettingsFragment(ControllerSettingsFragment fragment, int port) {
      super(fragment, 0);
      this.port = port;
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      if (host.isUsingGameSettings()) {
        getPreferenceManager().setPreferenceDataStore(host.gameSettings);
      }
      setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getContext()));
      final PreferenceScreen root = getPreferenceScreen();

      // The type is read from the same store the page writes to, so the list and the populated
      // entries agree.
      final String deviceType = host.isUsingGameSettings() ? readControllerType(host.gameSettings, port) : getControllerType(getPreferenceManager().getSharedPreferences(), port);
      // The type list has no default value set; getControllerType or readControllerType supplies
      // the fallback when populating.
      ListPreference p = new ListPreference(getContext(), null);
      p.setEntries(R.array.settings_controller_type_entries);
      p.setEntryValues(R.array.settings_controller_type_values);
      p.setPreferenceDataStore(root.getPreferenceDataStore());
      p.setKey(getPadTypeKey(port));
      p.setTitle(R.string.settings_controller_type);
      p.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
      p.setIconSpaceReserved(false);
      p.setOnPreferenceChangeListener(new ControllerSettingsListener(this));
      root.addPreference(p);

      automaticMappingPreference = new Preference(getContext());
      automaticMappingPreference.setTitle(R.string.controller_settings_automatic_mapping);
      automaticMappingPreference.setSummary(R.string.controller_settings_summary_automatic_mapping);
      automaticMappingPreference.setIconSpaceReserved(false);
      // The automatic mapping listener gets the type preference so it can work with the pad's
      // current type.
      automaticMappingPreference.setOnPreferenceClickListener(new GameListMenuListener(this, p));
      automaticMappingPreference.setVisible(false);
      root.addPreference(automaticMappingPreference);

      clearBindingsPreference = new Preference(getContext());
      clearBindingsPreference.setTitle(R.string.controller_settings_clear_controller_bindings);
      clearBindingsPreference.setSummary(R.string.controller_settings_summary_clear_controller_bindings);
      clearBindingsPreference.setIconSpaceReserved(false);
      clearBindingsPreference.setOnPreferenceClickListener(new ControllerSettingsListener(this));
      // The actions and categories start hidden; populatePadPreferences shows only those the
      // chosen type supports.
      clearBindingsPreference.setVisible(false);
      root.addPreference(clearBindingsPreference);

      bindingsCategory = new PreferenceCategory(getContext(), null);
      bindingsCategory.setTitle(R.string.controller_settings_category_bindings);
      bindingsCategory.setIconSpaceReserved(false);
      bindingsCategory.setVisible(false);
      root.addPreference(bindingsCategory);

      macrosCategory = new PreferenceCategory(getContext(), null);
      macrosCategory.setTitle(R.string.controller_settings_category_macros);
      macrosCategory.setIconSpaceReserved(false);
      macrosCategory.setVisible(false);
      root.addPreference(macrosCategory);

      vibrationCategory = new PreferenceCategory(getContext(), null);
      vibrationCategory.setTitle(R.string.controller_settings_category_vibration);
      vibrationCategory.setIconSpaceReserved(false);
      vibrationCategory.setVisible(false);
      root.addPreference(vibrationCategory);

      settingsCategory = new PreferenceCategory(getContext(), null);
      settingsCategory.setTitle(R.string.controller_settings_category_settings);
      settingsCategory.setIconSpaceReserved(false);
      settingsCategory.setVisible(false);
      root.addPreference(settingsCategory);

      populatePadPreferences(deviceType);
    }

    @SuppressLint("DefaultLocale")
    public final void populatePadPreferences(String type) {
      final PreferenceScreen root = getPreferenceScreen();

      // A null bindings array, for a type such as "None", leaves bindings, macros and both action
      // entries hidden.
      final InputBindingInfo[] bindings = NativeLibrary.getPadBinds(type, true);
      final SettingInfo[] settings = NativeLibrary.getPadSettings(type);
      final int vibrationCaps = NativeLibrary.getPadVibrationCapabilities(type);
      final PreferenceDataStore dataStore = root.getPreferenceDataStore();

      if (bindings != null) {
        automaticMappingPreference.setVisible(true);
        clearBindingsPreference.setVisible(true);

        bindingsCategory.setVisible(true);
        for (InputBindingInfo binding : bindings) {
          final InputBindingPreference p = new InputBindingPreference(getContext(), null);
          p.setPreferenceDataStore(dataStore);
          p.padIndex = port;
          p.bindingName = binding.getName();
          p.displayName = binding.getDisplayName();
          p.bindingType = 1;
          p.iconType = 1;
          // Binding keys follow Pad<port>/<binding>; for example, pad 2 with binding Cross gives
          // "Pad2/Cross".
          p.setKey(FileHelper.format("Pad%d/%s", port, binding.getName()));
          p.refreshSummary();
          bindingsCategory.addPreference(p);
          host.bindingPreferences.add(p);
        }

        macrosCategory.setVisible(true);
        // There are always four macro slots, numbered 1 to 4, with keys Pad<port>/Macro1 to Macro4
        // and binding type 3.
        for (int i = 0; i < 4; i++) {
          final int macroNumber = i + 1;
          final InputBindingPreference p = new InputBindingPreference(getContext(), null);
          p.setPreferenceDataStore(dataStore);
          p.padIndex = port;
          p.macroIndex = macroNumber;
          p.parentFragment = this;
          p.bindingName = FileHelper.format("Macro%d", macroNumber);
          p.displayName = p.getContext().getString(R.string.macro_binding_template, macroNumber);
          p.bindingType = 3;
          p.iconType = 1;
          p.setKey(FileHelper.format("Pad%d/Macro%d", port, macroNumber));
          p.refreshSummary();
          macrosCategory.addPreference(p);
          host.bindingPreferences.add(p);
        }
      }

      // Capability 1 gives separate large and small motor bindings and capability 2 a single
      // motor; any other value adds no vibration entries.
      if (vibrationCaps == 1) {
        vibrationCategory.setVisible(true);

        InputBindingPreference p = new InputBindingPreference(getContext(), null);
        p.setPreferenceDataStore(dataStore);
        p.setPadBinding(port, "LargeMotor", getString(R.string.binding_large_motor));
        vibrationCategory.addPreference(p);
        host.bindingPreferences.add(p);

        p = new InputBindingPreference(getContext(), null);
        p.setPreferenceDataStore(dataStore);
        p.setPadBinding(port, "SmallMotor", getString(R.string.binding_small_motor));
        vibrationCategory.addPreference(p);
        host.bindingPreferences.add(p);
      } else if (vibrationCaps == 2) {
          vibrationCategory.setVisible(true);

          InputBindingPreference p = new InputBindingPreference(getContext(), null);
          p.setPreferenceDataStore(dataStore);
          p.setPadBinding(port, "Motor", "Vibration Motor");
          vibrationCategory.addPreference(p);
          host.bindingPreferences.add(p);
      }

      if (settings != null) {
        settingsCategory.setVisible(true);
        // Pad setting keys are built by SettingInfo from the base Pad<port>/.
        final String baseKey = FileHelper.format("Pad%d/", port);
        for (SettingInfo setting : settings) {
          final Preference p = setting.createPreference(getContext(), baseKey);
          if (p != null) {
            settingsCategory.addPreference(p);
          }
        }
      }
    }

    /**
     * Reverses populatePadPreferences but keeps the categories on the screen, hidden, so the next
     * populate can reuse them.
     */
    public final void clearPadPreferences() {
      automaticMappingPreference.setVisible(false);
      clearBindingsPreference.setVisible(false);

      // Each category is unregistered from the shared list before removeAll empties it, so the
      // list never keeps entries that are no longer on screen.
      for (int i = 0; i < bindingsCategory.getPreferenceCount(); i++) {
        host.bindingPreferences.remove(bindingsCategory.getPreference(i));
      }
      bindingsCategory.removeAll();
      bindingsCategory.setVisible(false);

      for (int i = 0; i < vibrationCategory.getPreferenceCount(); i++) {
        host.bindingPreferences.remove(vibrationCategory.getPreference(i));
      }
      vibrationCategory.removeAll();
      vibrationCategory.setVisible(false);

      for (int i = 0; i < macrosCategory.getPreferenceCount(); i++) {
        host.bindingPreferences.remove(macrosCategory.getPreference(i));
      }
      macrosCategory.removeAll();
      macrosCategory.setVisible(false);

      for (int i = 0; i < settingsCategory.getPreferenceCount(); i++) {
        host.bindingPreferences.remove(settingsCategory.getPreference(i));
      }
      settingsCategory.removeAll();
      settingsCategory.setVisible(false);
    }

    /**
     * Copy of UsbDeviceFragment.clearBindingStore for pad categories: only InputBindingPreference
     * entries are cleared in the ini store.
     */
    public static void clearBindingStore(IniPreferenceStore settingsStore, PreferenceCategory category) {
      for (int i = 0; i < category.getPreferenceCount(); i++) {
        final Preference p = category.getPreference(i);
        if (p instanceof InputBindingPreference) {
          final InputBindingPreference ibp = (InputBindingPreference) p;
          ibp.clearBindingStore(settingsStore);
        }
      }
    }

    /**
     * Pad version of clearBindingPrefs; the caller owns and commits the editor.
     */
    public static void clearBindingPrefs(SharedPreferences.Editor editor, PreferenceCategory category) {
      for (int i = 0; i < category.getPreferenceCount(); i++) {
        final Preference p = category.getPreference(i);
        if (p instanceof InputBindingPreference) {
          final InputBindingPreference ibp = (InputBindingPreference) p;
          ibp.clearBindingPrefs(editor);
        }
      }
    }
  }

  /**
   * Maps pager positions to pages. With portCount 5: 0 is general, 1 is touchscreen, 2 to 6 are
   * pads with targets 1, 3, 4, 5 and 2, 7 and 8 are USB 1 and 2, and 9 is hotkeys.
   */
  public static final class ControllerPagerAdapter extends FragmentStateAdapter {
    public final ControllerSettingsFragment fragment;

    public ControllerPagerAdapter(ControllerSettingsFragment fragment) {
      super(fragment);
      this.fragment = fragment;
    }

    @Override
    public final Fragment createFragment(int position) {
      if (position == 0) {
        return new GameSettingsFragment(fragment);
      } else if (position == 1) {
        return new TouchscreenSettingsFragment(fragment);
      }
      // Shifts past the two fixed pages so the index lines up with portTargets.
      position -= 2;
      if (position < fragment.portCount) {
        return new PadSettingsFragment(fragment, fragment.portTargets[position]);
      }
      // After the pad tabs, the first two positions become USB indices 1 and 2, and anything after
      // that is the hotkey page.
      position -= fragment.portCount;
      if (position < 2) {
        return new UsbDeviceFragment(fragment, position + 1);
      }
      return new HotkeySettingsFragment(fragment);
    }

    @Override
    public final int getItemCount() {
      // Two fixed pages, the pad tabs, two USB pages and the hotkey page.
      return 2 + fragment.portCount + 3;
    }
  }

  /**
   * Syncs every controller key through one SettingsStore: multitap and pointer scales, each pad's
   * type, bindings, settings, macros and vibration scales, the full touchscreen layout, and both
   * USB devices. The arguments decide the source and target stores.
   */
  public static void resetDefaults(
      Context context, IniPreferenceStore gameSettings, IniPreferenceStore savedProfile) {
    final SettingsStore settingsStore = new SettingsStore(context, gameSettings, savedProfile);
    settingsStore.syncBoolean("Pad/MultitapPort1", false);
    settingsStore.syncBoolean("Pad/MultitapPort2", false);
    settingsStore.syncFloat("Pad/PointerXScale", 8.0f);
    settingsStore.syncFloat("Pad/PointerYScale", 8.0f);

    // Controller types and the settings of each pad.
    for (int i = 1; i <= 8; i++) {
      // The pad type is read before its key is synced, and that type decides which binding,
      // setting and macro keys are copied for the pad.
      String key = getPadTypeKey(i);
      String defaultType = i == 1 ? "DualShock2" : "None";
      String type = settingsStore.getString(key, defaultType);
      settingsStore.syncString(key, defaultType);
      // Pads of type "None" sync only their type key.
      if (!type.equals("None")) {
        String padProfileName = FileHelper.format("Pad%d/", i);
        InputBindingInfo[] bindings = NativeLibrary.getPadBinds(type, true);
        if (bindings != null) {
          for (InputBindingInfo binding : bindings) {
            String bindingKey = padProfileName + binding.getName();
            settingsStore.syncStringSet(bindingKey);
          }
        }

        // Pad settings.
        SettingInfo[] settings = NativeLibrary.getPadSettings(type);
        if (settings != null) {
          for (SettingInfo setting : settings) {
            setting.copyValue(settingsStore, padProfileName);
          }
        }

        // Macros.
        for (int m = 1; m <= 4; m++) { // Macro 1 2 3 4
          // Each macro syncs its binding set plus its Binds and Frequency keys; pad 1, macro 2
          // gives "Pad1/Macro2".
          String macroKey = FileHelper.format("%sMacro%d", padProfileName, m);
          settingsStore.syncStringSet(macroKey);
          settingsStore.syncString(macroKey + "Binds", null);
          settingsStore.syncInt(macroKey + "Frequency", 0);
        }

        // Vibration scale.
        if (NativeLibrary.getPadVibrationCapabilities(type) == 1) {
          // Only capability 1 has scale keys here; single-motor pads get no scale synced.
          settingsStore.syncFloat(padProfileName + "LargeMotorScale", 1.0f);
          settingsStore.syncFloat(padProfileName + "SmallMotorScale", 1.0f);
        }
      }
    }

    // Touchscreen Controller.
    settingsStore.syncInt("TouchscreenController/Opacity", 75);
    // The remaining touchscreen keys follow, each with its default value.
    settingsStore.syncInt("TouchscreenController/AutoHideTime", 0);
    settingsStore.syncString("TouchscreenController/PortIndex", String.valueOf(0));
    settingsStore.syncString("TouchscreenController/View", "analog_stick");

    settingsStore.syncBoolean("TouchscreenController/AutoHide", false);
    settingsStore.syncBoolean("TouchscreenController/TouchGliding", false);
    settingsStore.syncBoolean("TouchscreenController/HapticFeedback", false);
    settingsStore.syncBoolean("TouchscreenController/BindToRightStick", false);
    // Syncs visibility, X, Y and scale for every layout, variant and control, then a toggle flag
    // per layout and control that does not depend on the variant.
    for (String layout : ControllerBindings.LAYOUTS) {
      for (String variant : ControllerBindings.LAYOUT_VARIANTS) {
        for (String control : ControllerBindings.CONTROLS) {
          settingsStore.syncBoolean(
              ControllerBindings.getControlVisibleKey(
                  layout, control, variant), ControllerBindings.isControlVisibleByDefault(control));
          settingsStore.syncFloat(
              ControllerBindings.getControlXKey(
                  layout, control, variant), 0.0f);
          settingsStore.syncFloat(
              ControllerBindings.getControlYKey(
                  layout, control, variant), 0.0f);
          settingsStore.syncFloat(
              ControllerBindings.getControlScaleKey(
                  layout, control, variant), 1.0f);
        }
      }
      for (String control : ControllerBindings.CONTROLS) {
        settingsStore.syncBoolean(ControllerBindings.getControlToggleKey(
            layout, control), false);
      }
    }

    // USB Device
    for (int i = 1; i <= 2; i++) {
      // Like pad types, the device name is read before its key is synced, and it decides which
      // device keys are copied.
      final String deviceName = settingsStore.getString(getUsbTypeKey(i), "None");
      settingsStore.syncString(getUsbTypeKey(i), "None");

      // Empty names and "None" skip the device-specific keys.
      if (!deviceName.isEmpty() && !deviceName.equals("None")) {
        try {
          final String baseKey = FileHelper.format("USB%d/%s_", i, deviceName);
          final String subtypeKey = getUsbSubtypeKey(i, deviceName);
          // A bad subtype value throws here, which skips the rest of that device's keys; the catch
          // below logs it and the loop moves on to the next USB index.
          final int subtypeIndex =
              Integer.parseUnsignedInt(settingsStore.getString(subtypeKey, "0"));
          settingsStore.syncString(subtypeKey, "0");

          final InputBindingInfo[] bindings =
              NativeLibrary.getUSBDeviceBinds(deviceName, subtypeIndex, true);
          if (bindings != null) {
            for (InputBindingInfo binding : bindings) {
              final String bindingKey = baseKey + binding.getName();
              settingsStore.syncStringSet(bindingKey);
            }
          }

          final SettingInfo[] settings = NativeLibrary.getUSBDeviceSettings(deviceName, subtypeIndex);
          if (settings != null) {
            for (SettingInfo setting : settings) {
              setting.copyValue(settingsStore, baseKey);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // Without a backing store the writes were made into a shared-preferences editor that is
    // committed here. With one, an open batch is ended and the backed flag cleared.
    if (!settingsStore.hasBackingStore()) {
      settingsStore.editor.commit();
    } else if (settingsStore.backed) {
      settingsStore.backingStore.endBatch();
      settingsStore.backed = false;
    }
  }

  /**
   * Returns two flags, index 0 for port 1 and index 1 for port 2. A key is taken from the ini
   * store only when that store exists and has the key; otherwise it comes from shared preferences,
   * with false as the default.
   */
  public static boolean[] readMultitapFlags(SharedPreferences sharedPreferences, IniPreferenceStore settingsStore) {
    boolean[] multitapFlags = new boolean[2];
    for (int i = 0; i < 2; i++) {
      String key = (i == 0) ? "Pad/MultitapPort1" : "Pad/MultitapPort2";
      if (settingsStore != null && settingsStore.hasKey(key))
        multitapFlags[i] = settingsStore.getBoolean(key, false);
      else
        multitapFlags[i] = sharedPreferences.getBoolean(key, false);
    }
    return multitapFlags;
  }
}
