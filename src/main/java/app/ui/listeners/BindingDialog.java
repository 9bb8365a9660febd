/*
 * Captures one controller input and saves it as a binding string, either into the given
 * IniPreferenceStore or, when store is null, into the default shared preferences. Keys are
 * collected in onKeyDown and committed when the first one is released; an axis pushed half way
 * commits at once in onGenericMotionEvent. Both paths set selectedValue, call commitBinding, then
 * dismiss.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import xyz.calvevia.android.FileHelper;
import xyz.calvevia.android.PreferenceHelpers;
import xyz.calvevia.cturnip.R;

/**
 * Waits for a key press or an axis movement on an input device and stores it under settingKey as
 * "<device descriptor>/<input>"; keys held together are joined with " & ". In multi-binding mode
 * the result replaces existingBinding (or is added) inside the row's set.
 */
public final class BindingDialog extends AlertDialog {
    public final IniPreferenceStore store;
    public final String settingKey;
    public final String existingBinding;
    public final boolean multiBinding;
    /**
     * Value to write; null makes commitBinding drop the binding instead of adding one.
     */
    public String selectedValue;
    /**
     * Keeps press order and ignores repeats of the same input, so a chord is written in the order
     * its keys went down.
     */
    public final Set<String> pressedInputs = new LinkedHashSet<>();
    /**
     * Counts first presses since the last commit; at zero, key releases go to the default dialog
     * handling.
     */
    public int heldKeys = 0;

    public BindingDialog(Context context, IniPreferenceStore store, String title, String settingKey, String existingBinding, String currentText, int bindingType, boolean multiBinding) {
        super(context);
        this.store = store;
        this.settingKey = settingKey;
        this.existingBinding = existingBinding;
        this.multiBinding = multiBinding;
        setTitle(title);
        setMessage(context.getString(R.string.controller_binding_dialog_message,
                currentText != null ? currentText : context.getString(R.string.controller_binding_dialog_no_binding)));
        setButton(BUTTON_NEGATIVE, context.getString(R.string.dialog_cancel), new DialogClickListener(this, 2));
        setButton(BUTTON_NEUTRAL, context.getString(R.string.controller_binding_dialog_clear), new BindingChoiceClickListener(this, 0));
        // A null listener still creates the button; onCreate then replaces its click handler.
        setButton(BUTTON_POSITIVE, context.getString(R.string.controller_binding_dialog_other), (DialogInterface.OnClickListener) null);
        setOnKeyListener(new BindingKeyListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "other" list opens over this dialog, so its button must not close it.
        getButton(BUTTON_POSITIVE).setOnClickListener(new ActionClickListener(this, 2));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final InputDevice device = event.getDevice();
        // Events with no device, or from a virtual one, are not bound and get the default dialog
        // handling.
        if (device == null || device.isVirtual()) {
            return super.onKeyDown(keyCode, event);
        }
        // Auto-repeat events are skipped, so a held key counts once: keycode 96 then 97 on
        // descriptor d gives d/Button96 & d/Button97.
        if (event.getRepeatCount() == 0) {
            pressedInputs.add(FileHelper.format("%s/Button%d", device.getDescriptor(), keyCode));
            heldKeys++;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (heldKeys == 0) {
            return super.onKeyUp(keyCode, event);
        }
        // The binding is taken when the first held key is let go, so a chord binds all its keys.
        heldKeys = 0;
        selectedValue = String.join(" & ", pressedInputs);
        commitBinding();
        dismiss();
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        final InputDevice device = event.getDevice();
        if (device == null) {
            return super.onGenericMotionEvent(event);
        }
        // Axes are tried in the device's range order, and the first at 0.5 or beyond in either
        // direction wins: -0.7 on axis 1 gives d/-Axis1.
        for (InputDevice.MotionRange range : device.getMotionRanges()) {
            final float value = event.getAxisValue(range.getAxis());
            // Half way along an axis counts as a deliberate movement.
            if (Math.abs(value) >= 0.5f) {
                selectedValue = FileHelper.format("%s/%sAxis%d", device.getDescriptor(), value < 0 ? "-" : "+", range.getAxis());
                commitBinding();
                dismiss();
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Single-binding mode starts from an empty set, so the new value replaces every stored one;
     * multi-binding mode copies the stored set, drops existingBinding and adds selectedValue.
     */
    public final void commitBinding() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Set<String> values = new HashSet<>();
        if (multiBinding) {
            final Set<String> current = store != null ? store.getStringSet(settingKey, null) : PreferenceHelpers.getStringSet(prefs, settingKey);
            if (current != null) {
                values.addAll(current);
            }
            if (existingBinding != null) {
                values.remove(existingBinding);
            }
        }
        // With selectedValue null, only the edited row is removed in multi-binding mode, and the
        // whole setting otherwise.
        if (selectedValue != null) {
            values.add(selectedValue);
        }

        // An empty set deletes the key instead of storing an empty set; the preference path uses
        // commit, which writes before returning.
        if (store != null) {
            if (values.isEmpty()) {
                store.removeKey(settingKey);
            } else {
                store.putStringSet(settingKey, values);
            }
        } else if (values.isEmpty()) {
            prefs.edit().remove(settingKey).commit();
        } else {
            prefs.edit().putStringSet(settingKey, values).commit();
        }
    }
}
