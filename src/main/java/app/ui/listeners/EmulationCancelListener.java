/*
 * Resumes emulation when a dialog shown during emulation is cancelled, for example by the back key
 * or a tap outside it.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.EmulationActivity;

public final class EmulationCancelListener implements DialogInterface.OnCancelListener
{
  public final EmulationActivity activity;

  public EmulationCancelListener(EmulationActivity emulationActivity)
  {
    this.activity = emulationActivity;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    activity.resumeEmulation();
  }
}
