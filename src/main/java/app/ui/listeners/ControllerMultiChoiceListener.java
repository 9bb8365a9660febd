/*
 * Applies a tick in a multi-choice dialog to the touchscreen controller. Mode 0 sets whether a
 * button acts as a toggle and stores that flag under a key built from configPrefix and the
 * button's config name. Any other mode shows or hides a button, an axis or the extra view, and
 * stores the choice through saveToggle. In both modes the dialog's item order must match the
 * controller's lists: buttons only for mode 0, and buttons, then axes, then the extra view for
 * visibility.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

import xyz.calvevia.android.ControllerBindings;
import xyz.calvevia.android.TouchscreenControllerAxisView;
import xyz.calvevia.android.TouchscreenControllerButtonView;

public final class ControllerMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    // 0 toggles button toggle mode, otherwise item visibility is changed.
    public final int mode;
    public final ControllerBindings controller;

    public ControllerMultiChoiceListener(ControllerBindings controllerBindings, int mode) {
        this.mode = mode;
        this.controller = controllerBindings;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index, boolean isChecked) {
        switch (this.mode) {
            case 0:
                ControllerBindings controllerBindings = this.controller;
                TouchscreenControllerButtonView touchscreenControllerButtonView = controllerBindings.buttons.get(index);
                touchscreenControllerButtonView.setToggle(isChecked);
                String configName = touchscreenControllerButtonView.getConfigName();
                IniPreferenceStore iniPreferenceStore = controllerBindings.activity.activeInputSettings;
                // When the activity holds a per-game input settings store, the flag is written
                // only there and the default shared preferences are left unchanged.
                if (iniPreferenceStore != null) {
                    iniPreferenceStore.putBoolean(ControllerBindings.makeKey(controllerBindings.configPrefix, configName), isChecked);
                    return;
                }
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(controllerBindings.getContext()).edit();
                edit.putBoolean(ControllerBindings.makeKey(controllerBindings.configPrefix, configName), isChecked);
                // commit() writes synchronously before returning, unlike apply().
                edit.commit();
                return;
            default:
                ControllerBindings controllerBindings2 = this.controller;
                // Indices run over buttons first, then axes, then the extra view.
                if (index < controllerBindings2.buttons.size()) {
                    TouchscreenControllerButtonView touchscreenControllerButtonView2 = controllerBindings2.buttons.get(index);
                    // INVISIBLE rather than GONE, so hidden controls still keep their layout
                    // space.
                    touchscreenControllerButtonView2.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                    controllerBindings2.saveToggle(touchscreenControllerButtonView2.getConfigName(), isChecked);
                } else if (index - controllerBindings2.buttons.size() < controllerBindings2.axes.size()) {
                    TouchscreenControllerAxisView touchscreenControllerAxisView = controllerBindings2.axes.get(index - controllerBindings2.buttons.size());
                    touchscreenControllerAxisView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                    controllerBindings2.saveToggle(touchscreenControllerAxisView.getConfigName(), isChecked);
                } else {
                    View view = controllerBindings2.extraView;
                    // With no extra view, an index past the axes changes nothing and saves
                    // nothing.
                    if (view != null) {
                        view.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                        controllerBindings2.saveToggle(controllerBindings2.extraView.getConfigName(), isChecked);
                    }
                }
                return;
        }
    }
}
