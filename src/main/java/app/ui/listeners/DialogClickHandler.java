/*
 * Handles a dialog click whose kind decides how the untyped owner and extra are read. Kind 0 takes
 * them as a controller settings fragment and a text field and imports a profile under the typed
 * name. Any other kind takes them as the main activity and a string builder and copies its text to
 * the clipboard.
 */
package app.ui.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.MainActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
  public final int kind;
  public final Object owner;
  public final Object extra;

  public DialogClickHandler(Object owner, Object extra, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.extra = extra;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (this.kind) {
      case 0: {
        ControllerSettingsFragment controllerSettingsFragment = (ControllerSettingsFragment) this.owner;
        EditText editText = (EditText) this.extra;
        String profileName = editText.getText().toString();
        // TextUtils.isEmpty only rejects empty text, so a name made of spaces still reaches
        // importInputProfile.
        if (TextUtils.isEmpty(profileName)) {
          Toast.makeText(controllerSettingsFragment.getContext(), "You must enter a profile name.", Toast.LENGTH_LONG).show();
        } else {
          controllerSettingsFragment.importInputProfile(profileName);
        }
        break;
      }
      default: {
        MainActivity activity = (MainActivity) this.owner;
        StringBuilder stringBuilder = (StringBuilder) this.extra;
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service the copy is skipped silently.
        if (clipboardManager != null) {
          clipboardManager.setPrimaryClip(ClipData.newPlainText("App Version", stringBuilder));
        }
        break;
      }
    }
  }
}
