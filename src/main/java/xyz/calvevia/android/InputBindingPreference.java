/*
 * A preference row that shows and edits one controller binding, stored as a string set under its
 * key in the attached PreferenceDataStore or, when there is none, in the default shared
 * preferences. refreshSummary() reads that set into bindings and turns it into valueText through
 * summarizeBindings() and describeBinding(), and updateValueView() copies that text into the row's
 * value view. onBindViewHolder() captures that view and sets an icon chosen from iconType and
 * bindingName. onClick() branches on bindingType: type 2 lists the vibrators of attached
 * controllers, type 3 opens a macro editor fragment, and any other type opens a binding dialog or,
 * when more than one binding is stored, the multi-binding list.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.InputDevice;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;
import java.util.Set;

import app.ui.listeners.BindingDialog;
import app.ui.listeners.BindingDialogButtonListener;
import app.ui.listeners.DialogButtonListener;
import app.ui.listeners.EditMacroButtonFragment;
import app.ui.listeners.GameSettingsDialogListener;
import app.ui.listeners.IniPreferenceStore;
import app.ui.listeners.InputBindingDismissListener;
import app.ui.listeners.InputBindingLongClickListener;
import xyz.calvevia.cturnip.R;

public class InputBindingPreference extends Preference {

    /**
     * Title shown in the row's name view, passed to the binding dialog and used in the
     * multi-binding title.
     */
    public String displayName;
    /**
     * Selects the icon in onBindViewHolder(). It must be non-null when iconType is 1 or 3, because
     * both branches call methods on it.
     */
    public String bindingName;

    /**
     * Set last read by refreshSummary(), null when nothing is stored. Its size decides whether a
     * button row opens the multi-binding list, and its first entry marks the current vibrator
     * choice.
     */
    @Nullable
    public Set<String> bindings;
    /**
     * Kept apart from the view so it survives until a view is bound, and handed to BindingDialog
     * as the current value.
     */
    public String valueText;
    /**
     * Assigned in onBindViewHolder(), so it is null until the row has been bound once.
     */
    public TextView valueView;
    // 2: vibration motor binding, 3: macro binding
    public int bindingType = 1;

    /**
     * Read as a zero-based case in onBindViewHolder(): 1 gives per-button icons, 2 the vibration
     * icon, 3 hotkey icons, and any other value a checked radio icon.
     */
    public int iconType = 1;
    /**
     * Together with macroIndex, handed to EditMacroButtonFragment when a type 3 row is clicked.
     * Both stay -1 unless a caller sets them.
     */
    public int padIndex = -1;
    public int macroIndex = -1;

    /**
     * Supplies the child fragment manager that shows the macro editor.
     */
    public Fragment parentFragment = null;

    public InputBindingPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Delegates with a style attribute of 0.
        this(context, attrs, 0);
    }

    public InputBindingPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // defStyleAttr is not forwarded; the superclass always receives 0.
        super(context, attrs, 0);
        // This layout must contain the icon, name and value views looked up in onBindViewHolder().
        this.setLayoutResource(R.layout.layout_controller_binding_preference);
        this.setIconSpaceReserved(false);
    }

    /**
     * Sets bindingType and iconType both to 2. For pad 1 and key "QuickSave", the string passed to
     * setKey is "Pad1/QuickSave".
     */
    public final void setPadBinding(int pad, String key, String title) {
        this.padIndex = pad;
        this.bindingName = key;
        this.displayName = title;
        this.bindingType = 2;
        this.iconType = 2;
        // The key must be set before refreshSummary() runs, so the set is read under the new
        // pad-scoped key.
        this.setKey(FileHelper.format("Pad%d/%s", pad, key));
        this.refreshSummary();
    }

    /**
     * Removes the stored entry from the given store and resets the row to the no-binding text
     * without reading storage again.
     */
    public final void clearBindingStore(IniPreferenceStore store) {
        store.removeKey(this.getKey());
        this.bindings = null;
        this.valueText = this.getContext().getString(R.string.controller_binding_dialog_no_binding);
        this.updateValueView();
    }

    /**
     * Same reset for a SharedPreferences editor. Any exception from remove() is swallowed, and the
     * method leaves applying or committing the editor to the caller.
     */
    public final void clearBindingPrefs(SharedPreferences.Editor editor) {
        try {
            editor.remove(this.getKey());
        } catch (Exception e) {
        }

        this.bindings = null;
        this.valueText = this.getContext().getString(R.string.controller_binding_dialog_no_binding);
        this.updateValueView();
    }

    /**
     * Turns a binding string into display text. Each '&'-separated part is split at its first '/':
     * the text before it is a device descriptor, looked up among attached input devices to get a
     * name and id, and the rest is appended. For example, "abc/Button0", with an attached device
     * whose descriptor is abc, named Pad and with id 5, gives "Pad[5]/Button0". With no such
     * device it gives "abc[??]/Button0". The parts are joined again with " & ".
     */
    public static String describeBinding(String binding) {
        // Null or empty input returns an empty string instead of a lone "[??]" entry.
        if (TextUtils.isEmpty(binding)) {
            return "";
        }

        String[] binding_keys = binding.split("&");
        String[] descriptions = new String[binding_keys.length];
        for (int key_idx = 0; key_idx < binding_keys.length; key_idx++) {
            String part = binding_keys[key_idx];

            String desc = null;
            int device_id = -1;
            int binding_idx = part.indexOf('/');
            String device_descriptor;
            String device_binding;
            if (binding_idx >= 0) {
                device_descriptor = part.substring(0, binding_idx).trim();
                // The substring starts at the slash, so the suffix keeps its leading '/' after the
                // bracket.
                device_binding = part.substring(binding_idx).trim();
            } else {
                device_descriptor = part.trim();
                device_binding = "";
            }

            // Keeps the raw descriptor as the name when no attached device matches it.
            desc = device_descriptor;
            for (int i : InputDevice.getDeviceIds()) {
                InputDevice device = InputDevice.getDevice(i);
                if (device == null) {
                    continue;
                }
                if (device.getDescriptor().equals(device_descriptor)) {
                    desc = device.getName();
                    device_id = device.getId();
                    break;
                }
            }
            // Names longer than 40 characters keep their first and last 20 characters with "..."
            // between them, so a 50-character name becomes 43 characters.
            if (desc.length() > 40) {
                desc = desc.substring(0, 20) + "..." + desc.substring(desc.length() - 20, desc.length());
            }

            // device_id is still -1 only when the device search found no match.
            if (device_id < 0) {
                desc = FileHelper.format("%s[??]%s", desc, device_binding);
            } else {
                desc = FileHelper.format("%s[%d]%s", desc, device_id, device_binding);
            }

            descriptions[key_idx] = desc;
        }
        return String.join(" & ", descriptions);
    }

    /**
     * Returns null for a null or empty set. For more than one binding it returns the
     * multiple-bindings string filled with the count (three bindings put 3 into the format), and
     * for exactly one the description of that entry.
     */
    public static String summarizeBindings(Context c, Set<String> bindings) {
        if (bindings == null) {
            return null;
        }

        if (bindings.size() > 1) {
            return String.format(c.getString(R.string.controller_binding_multiple_bindings), bindings.size());
        } else if (bindings.size() == 1) {
            return describeBinding(bindings.iterator().next());
        }
        return null;
    }

    /**
     * Reloads bindings from the data store when one is attached, otherwise from the default shared
     * preferences through PreferenceHelpers, then rebuilds valueText and pushes it to the view.
     */
    public final void refreshSummary() {
        PreferenceDataStore dataStore = this.getPreferenceDataStore();
        if (dataStore != null) {
            this.bindings = dataStore.getStringSet(this.getKey(), null);
        } else {
            this.bindings = PreferenceHelpers.getStringSet(PreferenceManager.getDefaultSharedPreferences(this.getContext()), this.getKey());
        }
        // Null and empty sets both show the no-binding text.
        if (this.bindings == null || this.bindings.isEmpty()) {
            this.valueText = this.getContext().getString(R.string.controller_binding_dialog_no_binding);
        } else {
            // Macro rows also read the entries stored under the key plus "Binds" and the key plus
            // "Frequency". With a non-empty Binds value, the summary and that value are combined,
            // and a non-zero frequency selects the repeat format that also shows the frequency.
            if (this.bindingType == 3) {
                String summary = summarizeBindings(this.getContext(), this.bindings);

                String binds = "";
                int frequency = 0;
                PreferenceDataStore dataStore2 = this.getPreferenceDataStore();
                if (dataStore2 != null) {
                    binds = dataStore2.getString(this.getKey() + "Binds", "");
                    frequency = dataStore2.getInt(this.getKey() + "Frequency", 0);
                } else {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
                    binds = sharedPreferences.getString(this.getKey() + "Binds", "");
                    frequency = sharedPreferences.getInt(this.getKey() + "Frequency", 0);
                }
                if (!TextUtils.isEmpty(binds)) {
                    if (summary == null) {
                        summary = "N/A";
                    }

                    if (frequency != 0) {
                        this.valueText = this.getContext().getString(R.string.edit_macro_button_summary_repeat, summary, binds, frequency);
                    } else {
                        this.valueText = this.getContext().getString(R.string.edit_macro_button_summary_no_repeat, summary, binds);
                    }
                } else {
                    // Without a Binds value only the plain binding summary is shown.
                    this.valueText = summary;
                }
            } else {
                this.valueText = summarizeBindings(this.getContext(), this.bindings);
            }
        }
        this.updateValueView();
    }

    @Override
    public final void onBindViewHolder(@NonNull PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);
        ImageView icon = (ImageView) preferenceViewHolder.findViewById(R.id.controller_binding_icon);
        TextView name = (TextView) preferenceViewHolder.findViewById(R.id.controller_binding_name);
        this.valueView = ((TextView) preferenceViewHolder.findViewById(R.id.controller_binding_value));

        int iconId = 0;
        // iconType is shifted to zero-based cases, so iconType 1 is case 0.
        switch (this.iconType - 1) {
            case 0:
                if (this.bindingName.equals("Up")) {
                    iconId = R.drawable.ic_controller_up_button;
                } else if (this.bindingName.equals("Right")) {
                    iconId = R.drawable.ic_controller_right_button;
                } else if (this.bindingName.equals("Down")) {
                    iconId = R.drawable.ic_controller_down_button;
                } else if (this.bindingName.equals("Left")) {
                    iconId = R.drawable.ic_controller_left_button;
                } else if (this.bindingName.equals("Triangle")) {
                    iconId = R.drawable.ic_controller_triangle_button;
                } else if (this.bindingName.equals("Circle")) {
                    iconId = R.drawable.ic_controller_circle_button;
                } else if (this.bindingName.equals("Cross")) {
                    iconId = R.drawable.ic_controller_cross_button;
                } else if (this.bindingName.equals("Square")) {
                    iconId = R.drawable.ic_controller_square_button;
                } else if (this.bindingName.equals("Start")) {
                    iconId = R.drawable.ic_controller_start_button;
                } else if (this.bindingName.equals("Select")) {
                    iconId = R.drawable.ic_controller_select_button;
                } else if (this.bindingName.equals("L1")) {
                    iconId = R.drawable.ic_controller_l1_button;
                } else if (this.bindingName.equals("L2")) {
                    iconId = R.drawable.ic_controller_l2_button;
                } else if (this.bindingName.equals("R1")) {
                    iconId = R.drawable.ic_controller_r1_button;
                } else if (this.bindingName.equals("R2")) {
                    iconId = R.drawable.ic_controller_r2_button;
                } else if (this.bindingName.equals("L3")) {
                    iconId = R.drawable.ic_controller_l3_button;
                } else if (this.bindingName.equals("R3")) {
                    iconId = R.drawable.ic_controller_r3_button;
                } else if (this.bindingName.equals("LLeft") || this.bindingName.equals("RLeft")) {
                    iconId = R.drawable.ic_baseline_keyboard_arrow_left_24;
                } else if (this.bindingName.equals("LRight") || this.bindingName.equals("RRight")) {
                    iconId = R.drawable.ic_baseline_keyboard_arrow_right_24;
                } else if (this.bindingName.equals("LUp") || this.bindingName.equals("RUp")) {
                    iconId = R.drawable.ic_baseline_arrow_upward_24;
                } else if (this.bindingName.equals("LDown") || this.bindingName.equals("RDown")) {
                    iconId = R.drawable.ic_baseline_arrow_downward_24;
                } else if (this.bindingName.equals("Pressure")) {
                    iconId = R.drawable.ic_controller_pressure_modifier;
                } else if (this.bindingName.equals("Macro1")) {
                    iconId = R.drawable.ic_controller_m1_button;
                } else if (this.bindingName.equals("Macro2")) {
                    iconId = R.drawable.ic_controller_m2_button;
                } else if (this.bindingName.equals("Macro3")) {
                    iconId = R.drawable.ic_controller_m3_button;
                } else if (this.bindingName.equals("Macro4")) {
                    iconId = R.drawable.ic_controller_m4_button;
                } else {
                    iconId = R.drawable.ic_baseline_radio_button_unchecked_24;
                }
                break;
            case 1:
                iconId = R.drawable.ic_baseline_vibration_24;
                break;
            case 2:
                // A String switch throws NullPointerException when bindingName is null.
                switch (this.bindingName) {
                    case "QuickSave":
                        iconId = R.drawable.ic_controller_quick_save_button;
                        break;
                    case "QuickLoad":
                        iconId = R.drawable.ic_controller_quick_load_button;
                        break;
                    case "ToggleTurbo":
                        iconId = R.drawable.ic_controller_toggle_turbo;
                        break;
                    case "ToggleSlowMotion":
                        iconId = R.drawable.ic_controller_toggle_slowmo;
                        break;
                    case "ToggleFrameLimit":
                        iconId = R.drawable.ic_controller_toggle_speed_limit;
                        break;
                    case "TogglePause":
                        iconId = R.drawable.ic_controller_pause_button;
                        break;
                    default:
                        iconId = R.drawable.ic_baseline_app_shortcut_24;
                        break;
                }
                break;
            default:
                iconId = R.drawable.ic_baseline_radio_button_checked_24;
        }
        icon.setImageDrawable(AppCompatResources.getDrawable(this.getContext(), iconId));
        name.setText(this.displayName);
        // Must follow the assignment of valueView above, or updateValueView() would skip the new
        // view.
        this.refreshSummary();

        // Only button rows get the long-click listener; vibration (2) and macro (3) rows do not.
        if (this.bindingType != 3 && this.bindingType != 2) {
            if (preferenceViewHolder.itemView != null) {
                preferenceViewHolder.itemView.setOnLongClickListener(new InputBindingLongClickListener(this));
            }
        }
    }

    public final void updateValueView() {
        // Does nothing until onBindViewHolder() has captured the view.
        if (this.valueView != null) {
            this.valueView.setText(this.valueText);
        }
    }

    @Override
    public final void onClick() {
        // Vibration rows: builds three parallel lists (binding keys, display names,
        // manager/vibrator pairs) whose indexes line up, so a chosen index picks the same entry in
        // each.
        if (this.bindingType == 2) {
            final ArrayList<Pair<VibratorManager, Vibrator>> vibrators = new ArrayList<>();
            final ArrayList<String> bindKeys = new ArrayList<>();
            final ArrayList<String> friendlyNames = new ArrayList<>();
            // Stays -1, leaving no item checked, when the stored key matches no listed vibrator.
            int selected_idx = -1;
            String currentKey = null;
            // Only the first entry of the stored set is taken as the current selection.
            if (this.bindings != null) {
                for (String s : this.bindings) {
                    currentKey = s;
                    break;
                }
            }
            for (int i_device : InputDevice.getDeviceIds()) {
                InputDevice device = InputDevice.getDevice(i_device);
                if (device == null) {
                    continue;
                }
                // Only devices that pass both EmulationSurfaceView checks are offered.
                if (!EmulationSurfaceView.isControllerDevice(device) || !EmulationSurfaceView.isBindableDevice(device)) {
                    continue;
                }
                boolean single_device_vibrator = true;
                // From API 31 each usable vibrator of the device's VibratorManager gets its own
                // key, numbered by its position among usable vibrators. A device with descriptor d
                // and two working motors yields d/Vibrator0 and d/Vibrator1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vm = device.getVibratorManager();
                    if (vm != null) {
                        int[] vibrator_ids = vm.getVibratorIds();
                        if (vibrator_ids != null) {
                            int vibrator_idx = 0;
                            for (int id : vibrator_ids) {
                                Vibrator vibrator = vm.getVibrator(id);
                                if (vibrator != null && vibrator.hasVibrator()) {
                                    String key = FileHelper.format("%s/Vibrator%d", device.getDescriptor(), vibrator_idx);
                                    // Manager entries are named through describeBinding(), which
                                    // adds the device id. The fallback entry below uses the bare
                                    // device name.
                                    String name = describeBinding(key);
                                    if (TextUtils.equals(key, currentKey)) {
                                        selected_idx = bindKeys.size();
                                    }

                                    bindKeys.add(key);
                                    friendlyNames.add(name);
                                    vibrators.add(new Pair<>(vm, vibrator));
                                    vibrator_idx++;
                                }
                            }
                            // If at least one manager vibrator was listed, the single-vibrator
                            // path below is skipped, so no device appears twice.
                            if (vibrator_idx > 0) {
                                single_device_vibrator = false;
                            }
                        }
                    }
                }
                // Before API 31, or when the manager listed no usable vibrator, the device's
                // single vibrator is offered as Vibrator0 and paired with a null manager.
                if (single_device_vibrator) {
                    Vibrator vibrator = device.getVibrator();
                    if (vibrator != null && vibrator.hasVibrator()) {
                        String key = FileHelper.format("%s/Vibrator0", device.getDescriptor());
                        if (TextUtils.equals(key, currentKey)) {
                            selected_idx = bindKeys.size();
                        }

                        bindKeys.add(key);
                        friendlyNames.add(device.getName());
                        vibrators.add(new Pair<>(null, vibrator));
                    }
                }
            }

            // When no controller can vibrate, a toast is shown instead of an empty list.
            if (bindKeys.isEmpty()) {
                Toast.makeText(this.getContext(), R.string.binding_no_vibrators_found, Toast.LENGTH_LONG).show();
            } else {
                String[] friendly_names = new String[friendlyNames.size()];
                friendlyNames.toArray(friendly_names);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                builder.setTitle(R.string.select_vibrator_binding);
                // bindKeys and vibrators are handed on in the same order as friendly_names, so the
                // listener's index maps onto both lists.
                builder.setSingleChoiceItems(friendly_names, selected_idx, new GameSettingsDialogListener(this, bindKeys, vibrators, 2));
                builder.setNegativeButton(R.string.dialog_cancel, DialogButtonListener.action12);
                builder.setNeutralButton(R.string.controller_binding_dialog_clear, new BindingDialogButtonListener(this, 0));
                builder.create().show();
            }
        } else if (this.bindingType == 3) {
            // Macro rows open EditMacroButtonFragment for padIndex and macroIndex.
            PreferenceDataStore dataStore = this.getPreferenceDataStore();
            IniPreferenceStore iniStore = null;
            if (dataStore instanceof IniPreferenceStore) {
                iniStore = (IniPreferenceStore) dataStore;
            }
            EditMacroButtonFragment dialog = new EditMacroButtonFragment(this.padIndex, this.macroIndex, iniStore);
            // parentFragment must be set before a macro row is clicked. iniStore is null when
            // the store is not an IniPreferenceStore.
            dialog.show(parentFragment.getChildFragmentManager(), "EditMacroButtonFragment");
            dialog.onDismissListener = new InputBindingDismissListener(this, 1);
        } else {
            // A button row with more than one binding opens the list instead of the single-binding
            // dialog.
            if (this.bindings != null && this.bindings.size() > 1) {
                showMultiBindingDialog();
                return;
            }

            PreferenceDataStore dataStore = this.getPreferenceDataStore();
            IniPreferenceStore iniStore = null;
            if (dataStore instanceof IniPreferenceStore) {
                iniStore = (IniPreferenceStore) dataStore;
            }
            // The dialog receives the key, the current valueText and bindingType, and gets the
            // store only when it is an IniPreferenceStore.
            BindingDialog dialog = new BindingDialog(this.getContext(), iniStore, this.displayName, this.getKey(), null, this.valueText, this.bindingType, false);
            dialog.setOnDismissListener(new InputBindingDismissListener(this, 0));
            dialog.show();
        }
    }

    /**
     * Lists the description of each binding, followed by an extra add-new entry as the last item.
     */
    public final void showMultiBindingDialog() {
        // With no bindings this falls through to onClick(), which only comes back here for more than
        // one binding, so the two cannot loop.
        if (this.bindings == null || this.bindings.isEmpty()) {
            this.onClick();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        // The descriptions array has one more slot than the names array. For two bindings, indexes
        // 0 and 1 hold the bindings and index 2 holds add-new.
        String[] bind_descriptions = new String[this.bindings.size() + 1];
        String[] bind_names = new String[this.bindings.size()];
        int idx = 0;
        for (String binding : this.bindings) {
            bind_names[idx] = binding;
            bind_descriptions[idx] = describeBinding(binding);
            idx++;
        }
        bind_descriptions[idx] = this.getContext().getString(R.string.controller_binding_add_new_multibinding);
        String body = this.getContext().getString(R.string.controller_binding_multibind_title, this.displayName);
        builder.setTitle(body);

        builder.setItems(bind_descriptions, new GameSettingsDialogListener(this, bind_names, bind_descriptions, 3));
        builder.setPositiveButton(R.string.dialog_close, DialogButtonListener.action13);
        builder.setNeutralButton(R.string.controller_binding_dialog_clear, new BindingDialogButtonListener(this, 1));
        builder.create().show();
    }

    /**
     * which indexes both lists: bindKeys holds the binding keys and vibrators the matching
     * manager/vibrator pairs built in onClick().
     */
    public static void onVibratorSelected(InputBindingPreference preference, ArrayList bindKeys, ArrayList vibrators, DialogInterface dialog, int which) {
        PreferenceDataStore dataStore = preference.getPreferenceDataStore();
        if (dataStore != null) {
            // Writes the chosen key as one string, to the data store when one is attached,
            // otherwise with a synchronous commit to the preference's shared preferences.
            dataStore.putString(preference.getKey(), (String) bindKeys.get(which));
        } else {
            preference.getSharedPreferences().edit().putString(preference.getKey(), (String) bindKeys.get(which)).commit();
        }

        // Refreshes the row before the dialog closes, so the summary reflects the new choice.
        preference.refreshSummary();
        dialog.dismiss();

        // Short test vibration on the chosen motor
        Pair<VibratorManager, Vibrator> vibrator_pair = (Pair<VibratorManager, Vibrator>) vibrators.get(which);
        // A 500 ms one-shot at amplitude 255, the top of the amplitude range.
        VibrationEffect effect = VibrationEffect.createOneShot(500, 255);
        // Only entries built through a VibratorManager carry a manager, so on that path the effect
        // is sent to that one vibrator id. Entries with a null manager vibrate the Vibrator
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && vibrator_pair.first != null) {
            CombinedVibration combined = CombinedVibration.startParallel()
                .addVibrator(vibrator_pair.second.getId(), effect)
                .combine();
            vibrator_pair.first.vibrate(combined);
        } else {
            vibrator_pair.second.vibrate(effect);
        }
    }
}
