/*
 * Handles three callbacks, and what owner and entry hold depends on which one fires. A preference
 * click on a pad page starts controller auto-mapping: it lists connected bindable controllers and
 * hands the chosen one to a ControllerAutoMapper, which reports back to a second instance of this
 * class. That instance's onAutoMappingComplete writes the mapped inputs into the pad page's
 * binding rows. A popup menu click on a game list entry starts, resumes or loads the game, opens
 * its properties, picks a cover image or pins a launcher shortcut, with the activity as owner and
 * the game entry as entry.
 */
package app.ui.listeners;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.InputDevice;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import xyz.calvevia.android.ControllerAutoMapper;
import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.EmulationSurfaceView;
import xyz.calvevia.android.FileHelper;
import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.GamePropertiesActivity;
import xyz.calvevia.android.InputBindingPreference;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.SaveSlot;
import xyz.calvevia.android.SaveStateGridDialog;
import xyz.calvevia.cturnip.R;

public final class GameListMenuListener implements Preference.OnPreferenceClickListener, ControllerAutoMapper.AutoMappingListener, PopupMenu.OnMenuItemClickListener
{
    /**
     * A pad settings page for the auto-mapping callbacks, or the main activity for menu clicks;
     * each callback casts it to the type it needs.
     */
    public final Object owner;
    /**
     * A ListPreference for auto-mapping, or the GameListEntry the popup menu was opened for.
     */
    public final Object entry;

    public GameListMenuListener(Object owner, Object entry)
    {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        final ControllerSettingsFragment.PadSettingsFragment padFragment = (ControllerSettingsFragment.PadSettingsFragment) this.owner;
        ListPreference listPreference = (ListPreference) this.entry;

        // The mapper reports to a new listener built with the page as owner, so
        // onAutoMappingComplete on that instance can cast owner to the pad page.
        ControllerAutoMapper mapper = new ControllerAutoMapper(padFragment.getContext(), padFragment.port, new GameListMenuListener(padFragment, listPreference));
        ArrayList<InputDevice> list = new ArrayList<>();

        // Each ID is resolved again with getDevice, which can return null for a device removed in
        // between; such IDs are skipped.
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int i : deviceIds)
        {
            InputDevice inputDevice = InputDevice.getDevice(i);
            // Only devices that are both controllers and bindable are offered.
            if (inputDevice != null && EmulationSurfaceView.isControllerDevice(inputDevice) && EmulationSurfaceView.isBindableDevice(inputDevice))
                list.add(inputDevice);
        }

        // With nothing to offer, only a notice with an OK button is shown and no mapping starts.
        if (list.isEmpty())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mapper.context);
            builder.setMessage(R.string.controller_auto_mapping_no_devices);
            builder.setPositiveButton(R.string.android_progress_callback_ok, ClickHandler.CLICK_1);
            builder.create().show();
        }
        else
        {
            // Names are filled in list order, so the index the dialog reports is the device's
            // position in list.
            String[] items = new String[list.size()];

            for (int x = 0; x < list.size(); x++)
                items[x] = list.get(x).getName();

            AlertDialog.Builder builder = new AlertDialog.Builder(mapper.context);
            builder.setTitle(R.string.controller_auto_mapping_select_device);
            // DialogActionListener in mode 0 receives the mapper and the device list to act on the
            // chosen index.
            builder.setItems(items, new DialogActionListener(mapper, list, 0));
            builder.create().show();
        }

        // The click counts as handled whether or not a device was found.
        return true;
    }

    @Override
    public final void onAutoMappingComplete(java.util.HashMap<String, String> bindings)
    {
        // Each binding row of the pad page takes its mapped input, in the row's own store.
        ControllerSettingsFragment.PadSettingsFragment padFragment = (ControllerSettingsFragment.PadSettingsFragment) this.owner;
        for (int i = 0; i < padFragment.bindingsCategory.getPreferenceCount(); i++)
        {
            // Every preference in bindingsCategory must be an InputBindingPreference, or this cast
            // fails.
            InputBindingPreference row = (InputBindingPreference) padFragment.bindingsCategory.getPreference(i);
            String input = bindings.get(row.bindingName);
            // Rows with no entry in bindings keep their current value.
            if (input == null)
                continue;
            // Each mapped input is saved as a one-element set; commit writes the shared
            // preferences synchronously, before the summary is refreshed.
            if (row.getPreferenceDataStore() != null)
                row.getPreferenceDataStore().putStringSet(row.getKey(), java.util.Collections.singleton(input));
            else
                row.getSharedPreferences().edit().putStringSet(row.getKey(), java.util.Collections.singleton(input)).commit();
            // Shows the value just saved in the row's summary.
            row.refreshSummary();
        }
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem)
    {
        MainActivity m = (MainActivity) this.owner;
        GameListEntry gameEntry = (GameListEntry) this.entry;

        int itemID = menuItem.getItemId();

        // A null save-state path starts the game from boot.
        if (itemID == R.id.game_list_entry_menu_start_game)
            m.startEmulation(gameEntry.getPath(), null);
        else if (itemID == R.id.game_list_entry_menu_resume_game)
        {
            // The resume state path is built from the serial, the CRC and slot -1, then checked on
            // disk before starting.
            String path = NativeLibrary.getSaveStatePath(gameEntry.getSerial(), gameEntry.getCRC(), -1).toString();
            File file = new File(path);

            // A missing state file shows a notice and still returns true, since the menu item was
            // handled.
            if (!file.exists())
            {
                Toast.makeText(m, R.string.resume_game_state_not_found, Toast.LENGTH_LONG).show();
                return true;
            }

            m.startEmulation(gameEntry.getPath(), path);
        }
        else if (itemID == R.id.game_list_entry_menu_load_state)
        {
            // Slots are looked up by serial and CRC, so a missing serial or a zero CRC, like an
            // empty slot list, ends the click silently.
            if (gameEntry.getSerial() == null || gameEntry.getCRC() == 0)
                return true;

            final List slots = SaveSlot.listSlots(m, gameEntry.getSerial(), gameEntry.getCRC());
            if (slots.isEmpty())
                return true;

            SaveStateGridDialog dialog = new SaveStateGridDialog(slots, m.getString(R.string.emulation_menu_load_state));
            // The chosen slot goes to GameOrBiosListener together with the activity and this game.
            dialog.selectListener = new GameOrBiosListener(m, gameEntry);
            dialog.show(m.getSupportFragmentManager(), "SaveStateGridFragment");
        }
        else if (itemID == R.id.game_list_entry_menu_properties)
        {
            String path = gameEntry.getPath();
            Intent intent = new Intent(m, GamePropertiesActivity.class);
            intent.putExtra("path", path);
            m.startActivity(intent);
        }
        else if (itemID == R.id.game_list_entry_menu_choose_cover_image)
        {
            String path = gameEntry.getPath();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The chooser intent carries no game, so the path is stored on the activity before it
            // opens; the result comes back under request code 5.
            m.pendingCoverGamePath = path;
            m.startActivityForResult(Intent.createChooser(intent, m.getString(R.string.menu_game_list_entry_choose_cover_image)), 5);
        }
        else if (itemID == R.id.game_list_entry_menu_create_launcher_shortcut)
        {
            boolean result = false;

            // Pinning is tried only where ShortcutManager exists and supports it; otherwise result
            // stays false and a notice is shown.
            ShortcutManager shortcutManager = m.getSystemService(ShortcutManager.class);
            if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported())
            {
                Intent intent = new Intent(m, EmulationActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                // The shortcut reopens EmulationActivity with the game path as bootPath.
                intent.putExtra("bootPath", gameEntry.getPath());

                // The game path is also the shortcut ID, so repeat requests for one game use the
                // same ID.
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(m, gameEntry.getPath());
                builder.setIntent(intent);
                builder.setIcon(gameEntry.getIconForLauncher(m));
                builder.setShortLabel(gameEntry.getTitle());
                builder.setLongLabel(FileHelper.format("%s (NetherSX2)", gameEntry.getTitle()));

                // No result callback is passed, so only whether the request could be made is known
                // here.
                result = shortcutManager.requestPinShortcut(builder.build(), null);
            }

            if (!result)
                Toast.makeText(m, R.string.cannot_create_shortcut, Toast.LENGTH_LONG).show();
        }
        else
            return false;

        // Unknown item IDs return false above so other handlers can take them; every handled item
        // returns true.
        return true;
    }
}
