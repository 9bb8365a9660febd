/*
 * Shows the placeholder screen for an empty game list. It fills in the supported disc formats and
 * wires the add-folder button to ActionClickListener id 5, which opens a folder picker through the
 * stored MainActivity.
 */
package app.ui.listeners;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import xyz.calvevia.android.MainActivity;
import xyz.calvevia.cturnip.R;

public final class EmptyGameListFragment extends Fragment
{
  /**
   * Read by ActionClickListener id 5, where a null value throws when the button is tapped.
   */
  public MainActivity mainActivity;

  public EmptyGameListFragment(MainActivity mainActivity)
  {
    super(R.layout.fragment_empty_game_list);
    this.mainActivity = mainActivity;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle bundle)
  {
    super.onViewCreated(view, bundle);

    TextView supportedFormats = view.findViewById(R.id.supported_formats);
    // The format list is passed as an argument into the string resource.
    supportedFormats.setText(getString(R.string.main_activity_empty_game_list_supported_formats,
            ".bin/.iso (ISO Disc Images)\n" +
                    ".chd (Compressed Hunks of Data)\n" +
                    ".cso (Compressed ISO)\n" +
                    ".gz (Gzip Compressed ISO)"));

    view.findViewById(R.id.add_game_directory).setOnClickListener(new ActionClickListener(this, 5));
  }
}
