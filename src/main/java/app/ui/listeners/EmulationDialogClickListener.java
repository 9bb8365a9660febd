/*
 * Resumes emulation when a dialog button is pressed. Both branches of the switch call
 * resumeEmulation, so neither the action id nor the pressed button changes the outcome.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.EmulationActivity;

public final class EmulationDialogClickListener implements DialogInterface.OnClickListener
{
  public final int actionId;
  public final EmulationActivity activity;

  public EmulationDialogClickListener(EmulationActivity emulationActivity, int actionId)
  {
    this.actionId = actionId;
    this.activity = emulationActivity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    switch (actionId)
    {
      case 0:
      {
        activity.resumeEmulation();
        return;
      }
      default:
      {
        activity.resumeEmulation();
      }
    }
  }
}
