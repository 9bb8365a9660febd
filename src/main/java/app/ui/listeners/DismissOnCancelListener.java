/*
 * Closes a dialog when it is cancelled; INSTANCE is a single stateless listener shared by any
 * number of dialogs.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public final class DismissOnCancelListener implements DialogInterface.OnCancelListener
{
  public static final DismissOnCancelListener INSTANCE = new DismissOnCancelListener();

  @Override
  public void onCancel(DialogInterface dialog)
  {
    dialog.dismiss();
  }
}
