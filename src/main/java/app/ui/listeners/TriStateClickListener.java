/*
 * Sets a TriStatePreference to false or true when a view is clicked, depending on mode.
 */
package app.ui.listeners;

import android.view.View;

import xyz.calvevia.android.TriStatePreference;

public final class TriStateClickListener implements android.view.View.OnClickListener
{
    public final int mode;
    public final xyz.calvevia.android.TriStatePreference preference;

    public TriStateClickListener(TriStatePreference preference, int mode)
    {
        this.mode = mode;
        this.preference = preference;
    }

    @Override
    public final void onClick(View view)
    {
        switch (this.mode)
        {
            case 0:
            {
                // Mode 0 stores false; any other mode stores true.
                preference.setValue(false);
                break;
            }
            default:
            {
                preference.setValue(true);
                break;
            }
        }
    }
}
