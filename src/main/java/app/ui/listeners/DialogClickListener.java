/*
 * Handles the buttons and list items of several unrelated dialogs through one
 * DialogInterface.OnClickListener. kind chooses the action, and target is cast to the type that
 * action needs. A caller must pair each kind with the matching target type, since a mismatched
 * pair fails with a ClassCastException on click. Kinds 0 to 5 each cover one dialog; any other
 * kind treats target as the touchscreen controller and reads which as a menu position.
 */
package app.ui.listeners;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.FileEditorActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.ControllerBindings;
import xyz.calvevia.cturnip.R;

public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final Object target;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (this.kind) {
			case 0:
				HotkeySettingsFragment hotkeySettingsFragment = (HotkeySettingsFragment) this.target;
				NativeLibrary.cheevosLogout();
				// Logout happens first so the refreshed login state reflects it.
				hotkeySettingsFragment.refreshLoginState();
				return;
			case 1:
				((AndroidProgressCallback.ResultHolder) this.target).confirmed = false;
				dialog.dismiss();
				return;
			case 2:
				// Dismisses the target dialog, which need not be the dialog argument that was
				// clicked.
				Dialog bindingDialog = (BindingDialog) this.target;
				bindingDialog.dismiss();
				return;
			case 3:
				ControllerSettingsFragment.UsbDeviceFragment portFragment = (ControllerSettingsFragment.UsbDeviceFragment) this.target;
				dialog.dismiss();
				// Per-game settings are cleared in one batch on the INI store, and global ones
				// through one SharedPreferences editor. Either way, both the bindings and the
				// settings categories of this port are cleared before the toast reports the port
				// number.
				if (portFragment.host.isUsingGameSettings()) {
					IniPreferenceStore iniPreferenceStore = portFragment.host.gameSettings;
					iniPreferenceStore.beginBatch();
					ControllerSettingsFragment.UsbDeviceFragment.clearBindingStore(iniPreferenceStore, portFragment.bindingsCategory);
					ControllerSettingsFragment.UsbDeviceFragment.clearBindingStore(iniPreferenceStore, portFragment.settingsCategory);
					iniPreferenceStore.endBatch();
				} else {
					SharedPreferences.Editor edit = portFragment.getPreferenceManager().getSharedPreferences().edit();
					ControllerSettingsFragment.UsbDeviceFragment.clearBindingPrefs(edit, portFragment.bindingsCategory);
					ControllerSettingsFragment.UsbDeviceFragment.clearBindingPrefs(edit, portFragment.settingsCategory);
					// commit writes synchronously, so the values are stored before the toast
					// appears.
					edit.commit();
				}
				Toast.makeText(portFragment.host.getContext(), portFragment.host.getString(R.string.controller_settings_clear_controller_usb_bindings_done, Integer.valueOf(portFragment.port)), Toast.LENGTH_LONG).show();
				return;
			case 4:
				((FileEditorActivity) this.target).closeEditor();
				return;
			case 5:
				ListPreference listPreference = (ListPreference) this.target;
				// The first entry clears the value
				if (which == 0) {
					listPreference.setValue(null);
				} else {
					// Entry 0 is the clear option, so the values are offset by one; for example,
					// which 3 maps to entry value 2.
					listPreference.setValue(String.valueOf(listPreference.getEntryValues()[which - 1]));
				}
				dialog.dismiss();
				return;
			default:
				// Controller edit menu: 0 opens an opacity slider ranged 0 to 100 and seeded with
				// the current opacity, 1 opens the controller's own dialog, 2 and 3 switch mode, 4
				// resets, 5 finishes editing, and any other position does nothing.
				ControllerBindings controllerView = (ControllerBindings) this.target;
				if (which == 0) {
					Context context = controllerView.getContext();
					SeekBar seekBar = new SeekBar(context);
					seekBar.setMax(100);
					seekBar.setProgress(controllerView.opacity);
					seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(controllerView));

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.dialog_touchscreen_controller_opacity);
					builder.setView(seekBar);
					builder.setNegativeButton(R.string.dialog_done, DialogButtonListener.action19);
					builder.create().show();
					return;
				} else if (which == 1) {
					controllerView.createDialogBuilder(controllerView.getContext()).create().show();
					return;
				} else if (which == 2) {
					controllerView.setMode(2);
					return;
				} else if (which == 3) {
					controllerView.setMode(3);
					return;
				} else if (which == 4) {
					controllerView.reset();
					return;
				} else {
					if (which == 5) {
						controllerView.finishEditing();
						return;
					}
					return;
				}
		}
	}

	/**
	 * Target comes first, then kind.
	 */
	public DialogClickListener(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}
}
