/*
 * Supplies shared dialog button handlers keyed by an action id, so callers pass a ready instance
 * instead of building one per dialog. Most ids just dismiss the dialog, ids 15 and 16 do nothing,
 * and id 17 hands the dialog and the pressed button to the native library. Only id 17 reads the
 * which argument.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.NativeLibrary;

public final class DialogButtonListener implements DialogInterface.OnClickListener
{
  public final int actionId;

  /**
   * Twenty-one prebuilt instances, one for each id from 0 to 20. The listener holds no other
   * state, so one instance can serve any number of dialogs.
   */
  public static final DialogButtonListener action0 = new DialogButtonListener(0);
  public static final DialogButtonListener action1 = new DialogButtonListener(1);
  public static final DialogButtonListener action2 = new DialogButtonListener(2);
  public static final DialogButtonListener action3 = new DialogButtonListener(3);
  public static final DialogButtonListener action4 = new DialogButtonListener(4);
  public static final DialogButtonListener action5 = new DialogButtonListener(5);
  public static final DialogButtonListener action6 = new DialogButtonListener(6);
  public static final DialogButtonListener action7 = new DialogButtonListener(7);
  public static final DialogButtonListener action8 = new DialogButtonListener(8);
  public static final DialogButtonListener action9 = new DialogButtonListener(9);
  public static final DialogButtonListener action10 = new DialogButtonListener(10);
  public static final DialogButtonListener action11 = new DialogButtonListener(11);
  public static final DialogButtonListener action12 = new DialogButtonListener(12);
  public static final DialogButtonListener action13 = new DialogButtonListener(13);
  public static final DialogButtonListener action14 = new DialogButtonListener(14);
  public static final DialogButtonListener action15 = new DialogButtonListener(15);
  public static final DialogButtonListener action16 = new DialogButtonListener(16);
  public static final DialogButtonListener action17 = new DialogButtonListener(17);
  public static final DialogButtonListener action18 = new DialogButtonListener(18);
  public static final DialogButtonListener action19 = new DialogButtonListener(19);
  public static final DialogButtonListener action20 = new DialogButtonListener(20);

  /**
   * Ids outside 0 to 20 are accepted and fall to the default case, which dismisses.
   */
  public DialogButtonListener(int actionId) {
    this.actionId = actionId;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (actionId) {
      case 0:
      {
        dialog.dismiss();
        return;
      }
      case 1:
      {
        dialog.dismiss();
        return;
      }
      case 2:
      {
        dialog.dismiss();
        return;
      }
      case 3:
      {
        dialog.dismiss();
        return;
      }
      case 4:
      {
        dialog.dismiss();
        return;
      }
      case 5:
      {
        dialog.dismiss();
        return;
      }
      case 6:
      {
        dialog.dismiss();
        return;
      }
      case 7:
      {
        dialog.dismiss();
        return;
      }
      case 8:
      {
        dialog.dismiss();
        return;
      }
      case 9:
      {
        dialog.dismiss();
        return;
      }
      case 10:
      {
        dialog.dismiss();
        return;
      }
      case 11:
      {
        dialog.dismiss();
        return;
      }
      case 12:
      {
        dialog.dismiss();
        return;
      }
      case 13:
      {
        dialog.dismiss();
        return;
      }
      case 14:
      {
        dialog.dismiss();
        return;
      }
      // Ids 15 and 16 leave the dialog alone, so whether it closes depends on the dialog's own
      // button handling.
      case 15:
      {
        return;
      }
      case 16:
      {
        return;
      }
      case 17:
      {
        // The native library receives the dialog and the button index and decides what happens to
        // the dialog.
        NativeLibrary.dismissBiosTooLargeDialog(dialog, which);
        return;
      }
      case 18:
      {
        dialog.dismiss();

        return;
      }
      case 19:
      {
        dialog.dismiss();
        return;
      }
      case 20:
      {
        dialog.dismiss();

        return;
      }
      // Any other id, including a negative one, dismisses just like the plain cases.
      default:
      {
        dialog.dismiss();
        return;
      }
    }
  }
}
