/*
 * Routes the main screen's clicks to MainActivity by kind; the target is cast to MainActivity on
 * every click.
 */
package app.ui.listeners;

import android.view.Gravity;
import android.view.View;

import xyz.calvevia.android.MainActivity;

/**
 * Main screen buttons: kind 0 is the toolbar navigation icon (opens the drawer), kind 1 the start
 * button (picks a file to boot).
 */
public final class ActivityClickListener implements View.OnClickListener {
  public final Object target;
  public final int kind;

  public ActivityClickListener(Object target, int kind) {
    this.target = target;
    this.kind = kind;
  }

  @Override
  public void onClick(View v) {
    // Any kind other than 0 opens the picker, and a target that is not a MainActivity throws
    // ClassCastException.
    switch (this.kind) {
      case 0:
        ((MainActivity) this.target).drawerLayout.openDrawer(Gravity.START);
        return;
      default:
        ((MainActivity) this.target).openDiscImagePicker();
    }
  }
}
