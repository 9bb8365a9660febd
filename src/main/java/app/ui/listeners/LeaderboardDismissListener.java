/*
 * Resumes emulation on the given activity whenever the attached dialog closes, however it closes;
 * the same resume runs for every kind.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.EmulationActivity;

/**
 * Closing the save-state grid (kind 0), the leaderboards (kind 0) or the achievements (kind 1)
 * resumes emulation.
 */
public final class LeaderboardDismissListener implements DialogInterface.OnDismissListener
{
  public final int kind;
  public final EmulationActivity activity;

  public LeaderboardDismissListener(EmulationActivity emulationActivity, int kind)
  {
    this.kind = kind;
    this.activity = emulationActivity;
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    activity.resumeEmulation();
  }
}
