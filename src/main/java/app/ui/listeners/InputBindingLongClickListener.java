/*
 * A long press on a binding opens that preference's dialog for several bindings; returning true
 * marks the long press as consumed.
 */
package app.ui.listeners;

import android.view.View;

import xyz.calvevia.android.InputBindingPreference;

public final class InputBindingLongClickListener implements View.OnLongClickListener
{

  public final InputBindingPreference preference;

  public InputBindingLongClickListener(InputBindingPreference preference)
  {
    this.preference = preference;
  }

  @Override
  public boolean onLongClick(View v)
  {
    preference.showMultiBindingDialog();
    return true;
  }
}
