/*
 * Edits one macro button of one controller pad in a bottom sheet. It reads and writes either a
 * per-game IniPreferenceStore or, when gameSettings is null, the default SharedPreferences. Keys
 * are built from keyPrefix: the trigger lives at the prefix itself, the bound buttons at the
 * prefix plus Binds, and the repeat frequency at the prefix plus Frequency. onCreateView builds
 * the view binding, onViewCreated fills the three value rows and attaches click handlers, and
 * adjustFrequency changes the stored value and then redraws the frequency row. In per-game mode, a
 * missing key shows the use-global text.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Set;

import databinding.EditMacroButtonBinding;
import util.ViewBinder;
import xyz.calvevia.android.FileHelper;
import xyz.calvevia.android.InputBindingPreference;
import xyz.calvevia.android.PreferenceHelpers;
import xyz.calvevia.cturnip.R;

public final class EditMacroButtonFragment extends BottomSheetDialogFragment {
	/**
	 * Null selects global mode; every read and write branches on it.
	 */
	public final IniPreferenceStore gameSettings;
	public final int padIndex;
	public final int macroIndex;
	public final String keyPrefix;
	public EditMacroButtonBinding binding;
	public DialogInterface.OnDismissListener onDismissListener;

	public EditMacroButtonFragment(int padIndex, int macroIndex, IniPreferenceStore gameSettings) {
		this.padIndex = padIndex;
		this.macroIndex = macroIndex;
		this.keyPrefix = FileHelper.format("Pad%d/Macro%d", Integer.valueOf(padIndex), Integer.valueOf(macroIndex));
		this.gameSettings = gameSettings;
	}

	public final void adjustFrequency(int delta) {
		IniPreferenceStore iniPreferenceStore = this.gameSettings;
		if (iniPreferenceStore != null) {
			// An unset key reads as -1, so one step up from unset stores 0, meaning no repeat.
			// Going down, 0 plus -1 gives -1, which removes the key and shows the macro as using
			// the global setting.
			int frequency = iniPreferenceStore.getInt(getFrequencyKey(), -1) + delta;
			// A negative value falls back to the global setting
			if (frequency < 0) {
				this.gameSettings.removeKey(getFrequencyKey());
			} else {
				this.gameSettings.putInt(getFrequencyKey(), frequency);
			}
		} else {
			// In global mode the value is clamped at 0 and never removed; for example, 0 plus -1
			// stores max(-1, 0) = 0.
			SharedPreferences preferences = getPreferences();
			int max = Math.max(delta + preferences.getInt(getFrequencyKey(), 0), 0);
			// commit writes synchronously, so refreshFrequency below reads the new value.
			preferences.edit().putInt(getFrequencyKey(), max).commit();
		}
		refreshFrequency();
	}

	public final void refreshBindings() {
		String string;
		IniPreferenceStore iniPreferenceStore = this.gameSettings;
		if (iniPreferenceStore != null) {
			// The per-game default is null, so an unset key shows the use-global text. The global
			// default is the empty string, so an unset key there shows the no-bindings text.
			string = iniPreferenceStore.getString(getBindsKey(), null);
		} else {
			string = getPreferences().getString(getBindsKey(), "");
		}
		if (string == null) {
			this.binding.macroButtonsValue.setText(R.string.game_properties_use_global_setting);
		} else if (!TextUtils.isEmpty(string)) {
			this.binding.macroButtonsValue.setText(string);
		} else {
			this.binding.macroButtonsValue.setText(R.string.edit_macro_buttons_no_bindings);
		}
	}

	public final void refreshFrequency() {
		int frequency;
		IniPreferenceStore iniPreferenceStore = this.gameSettings;
		if (iniPreferenceStore != null) {
			// The per-game default of -1 maps to use-global, 0 maps to no repeat, and any positive
			// N maps to the repeat text with N.
			frequency = iniPreferenceStore.getInt(getFrequencyKey(), -1);
		} else {
			frequency = getPreferences().getInt(getFrequencyKey(), 0);
		}
		if (frequency < 0) {
			this.binding.macroFrequencyValue.setText(R.string.game_properties_use_global_setting);
		} else if (frequency == 0) {
			this.binding.macroFrequencyValue.setText(R.string.edit_macro_button_no_repeat);
		} else {
			this.binding.macroFrequencyValue.setText(getString(R.string.edit_macro_button_repeat, Integer.valueOf(frequency)));
		}
	}

	public final void refreshTrigger() {
		// The trigger is read from the store the binding dialog writes it to.
		Set<String> stringSet = this.gameSettings != null ? this.gameSettings.getStringSet(this.keyPrefix, null) : PreferenceHelpers.getStringSet(getPreferences(), this.keyPrefix);
		// A missing set shows the no-trigger text.
		if (stringSet != null) {
			this.binding.macroTriggerValue.setText(InputBindingPreference.summarizeBindings(getContext(), stringSet));
		} else {
			this.binding.macroTriggerValue.setText(R.string.edit_macro_button_no_trigger);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		View inflate = layoutInflater.inflate(R.layout.layout_edit_macro_button, null, false);
		// i tracks the id being looked up, so the exception below names the first required view
		// that is missing.
		int i = R.id.decrease;
		ImageButton imageButton = (ImageButton) ViewBinder.findChildViewById(inflate, R.id.decrease);
		if (imageButton != null) {
			i = R.id.increase;
			ImageButton imageButton2 = (ImageButton) ViewBinder.findChildViewById(inflate, R.id.increase);
			if (imageButton2 != null) {
				i = R.id.macro_buttons;
				LinearLayout linearLayout = (LinearLayout) ViewBinder.findChildViewById(inflate, R.id.macro_buttons);
				if (linearLayout != null) {
					i = R.id.macro_buttons_value;
					TextView textView = (TextView) ViewBinder.findChildViewById(inflate, R.id.macro_buttons_value);
					if (textView != null) {
						i = R.id.macro_frequency_value;
						TextView textView2 = (TextView) ViewBinder.findChildViewById(inflate, R.id.macro_frequency_value);
						if (textView2 != null) {
							i = R.id.macro_trigger;
							LinearLayout linearLayout2 = (LinearLayout) ViewBinder.findChildViewById(inflate, R.id.macro_trigger);
							if (linearLayout2 != null) {
								i = R.id.macro_trigger_value;
								TextView textView3 = (TextView) ViewBinder.findChildViewById(inflate, R.id.macro_trigger_value);
								if (textView3 != null) {
									i = R.id.title;
									TextView textView4 = (TextView) ViewBinder.findChildViewById(inflate, R.id.title);
									if (textView4 != null) {
										// The root itself must be a LinearLayout, since the
										// binding takes it as one.
										LinearLayout linearLayout3 = (LinearLayout) inflate;
										this.binding = new EditMacroButtonBinding(linearLayout3, imageButton, imageButton2, linearLayout, textView, textView2, linearLayout2, textView3, textView4);
										return linearLayout3;
									}
								}
							}
						}
					}
				}
			}
		}
		throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
	}

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		// Unlike the achievement list, the base dismissal runs before the extra listener here.
		super.onDismiss(dialogInterface);
		DialogInterface.OnDismissListener onDismissListener = this.onDismissListener;
		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialogInterface);
		}
	}

	@Override
	public final void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		// binding was assigned in onCreateView, which runs before this method, so these refreshes
		// can write to it.
		refreshBindings();
		refreshFrequency();
		this.binding.title.setText(getString(R.string.edit_macro_button_title, Integer.valueOf(this.padIndex), Integer.valueOf(this.macroIndex)));
		// Each listener class receives this fragment plus a kind: increase and macroButtons share
		// one class, while decrease and macroTrigger share the other.
		this.binding.increase.setOnClickListener(new BindingButtonClickListener(this, 0));
		this.binding.decrease.setOnClickListener(new MacroButtonClickListener(this, 0));
		this.binding.macroButtons.setOnClickListener(new BindingButtonClickListener(this, 1));
		this.binding.macroTrigger.setOnClickListener(new MacroButtonClickListener(this, 1));
		refreshTrigger();
	}

	public final String getBindsKey() {
		// No separator is added; the prefix is followed directly by Binds, and likewise by
		// Frequency below.
		return this.keyPrefix + "Binds";
	}

	public final String getFrequencyKey() {
		return this.keyPrefix + "Frequency";
	}

	public final SharedPreferences getPreferences() {
		// Fetched on every call rather than kept in a field.
		return PreferenceManager.getDefaultSharedPreferences(getContext());
	}
}
