/*
 * Reacts to preference changes in a USB device fragment. Kind 0 handles a new device name and any
 * other kind handles a new subtype index; both rebuild the device's preferences through the owning
 * fragment.
 */
package app.ui.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;

public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener
{
    public final int kind;
    public final ControllerSettingsFragment.UsbDeviceFragment owner;

    public PreferenceChangeListener(ControllerSettingsFragment.UsbDeviceFragment usbDeviceFragment, int action)
    {
        kind = action;
        owner = usbDeviceFragment;
    }

    // Applies a newly selected device (kind 0) or subtype (other kinds).
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
      switch (kind)
      {
        case 0:
        {
          ControllerSettingsFragment.UsbDeviceFragment fragment = owner;

          // Old preferences are cleared before the name is stored and the subtype reloaded, so
          // populateUsbDevice builds from the new device.
          fragment.clearDevicePreferences(false);
          fragment.deviceName = newValue.toString();
          fragment.loadSubtypeIndex();
          fragment.populateUsbDevice(false);

          break;
        }

        default:
        {
          ControllerSettingsFragment.UsbDeviceFragment fragment = owner;
          fragment.clearDevicePreferences(true);
          // The new value must be numeric text, since anything else makes parseInt throw.
          fragment.subtypeIndex = Integer.parseInt(newValue.toString());
          fragment.populateUsbDevice(true);

          break;
        }
      }
        // Returning true lets the preference keep the new value.
        return true;
    }
}
