/*
 * Turns a single numbered action into a click handler for many screens. The constructor stores a
 * target object and an action id, and onClick switches on the id, casts the target to the type
 * that id expects and runs that screen's step. Ids 0 to 10 each have their own case, and any other
 * id is handled as the setup wizard's back step. The pairing of id and target type is a contract
 * with each caller: a mismatched target fails with a ClassCastException only when the view is
 * clicked. Several cases launch pickers whose results come back to the owning activity or fragment
 * under fixed request codes.
 */
package app.ui.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Objects;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.CreateMemoryCardActivity;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.FileHelper;
import xyz.calvevia.android.IntSpinBoxPreference;
import xyz.calvevia.android.LeaderboardListFragment;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.RectPreference;
import xyz.calvevia.android.SetupWizardActivity;
import xyz.calvevia.cturnip.R;

public final class ActionClickListener implements View.OnClickListener
{
  public final int actionId;
  /**
   * The screen object the chosen case acts on. Its runtime type must match the id; for example, id
   * 3 needs a CreateMemoryCardActivity.
   */
  public final Object target;

  public ActionClickListener(Object target, int actionId)
  {
    this.actionId = actionId;
    this.target = target;
  }

  @Override
  public void onClick(View v)
  {
    switch (actionId)
    {
      // Login: both fields must be non-empty, otherwise the click is ignored without any message.
      case 0:
      {
        HotkeySettingsFragment.LoginDialogFragment loginDialogFragment = (HotkeySettingsFragment.LoginDialogFragment) target;
        View loginDialog = loginDialogFragment.getView();
        String username = ((EditText) loginDialog.findViewById(R.id.username)).getText().toString();
        String password = ((EditText) loginDialog.findViewById(R.id.password)).getText().toString();

        if (username == null || username.length() == 0 || password == null
            || password.length() == 0)
          return;

        // The loading state and the cleared error line are set before the task starts, so the
        // dialog shows progress and no stale error while the login runs.
        loginDialogFragment.setLoading(true);

        ((TextView) loginDialog.findViewById(R.id.error)).setText("");
        // executeOnExecutor on the thread pool lets the login run in parallel instead of waiting
        // behind other AsyncTasks on the default serial executor.
        new HotkeySettingsFragment.LoginDialogFragment.LoginTask(loginDialogFragment, username, password)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return;
      }
      case 1:
      {
        // Save-state dialog confirm: the dismiss listener is told first, then the confirm listener
        // gets the clicked view, and the dialog closes last. Either listener may be null and is
        // then skipped.
        SaveStateInfo dialog = (SaveStateInfo) target;
        if (dialog.dismissListener != null)
          dialog.dismissListener.onDismiss(dialog.getDialog());

        if (dialog.confirmListener != null)
          dialog.confirmListener.onClick(v);

        dialog.dismiss();

        return;
      }
      case 2:
      {
        // Opens a second list of other binding kinds. The picked row goes to
        // BindingChoiceClickListener with id 1 on the same BindingDialog, and the negative button
        // uses the shared ClickHandler.CLICK_2.
        BindingDialog bindingDialog = (BindingDialog) target;

        AlertDialog.Builder builder2 = (new AlertDialog.Builder(bindingDialog.getContext()))
            .setTitle(R.string.controller_binding_choose_other);
        DialogInterface.OnClickListener choiceListener = new BindingChoiceClickListener(bindingDialog, 1);

        builder2.setItems(R.array.controller_other_binding_entries, choiceListener)
            .setNegativeButton(R.string.dialog_cancel, ClickHandler.CLICK_2).create().show();

        return;
      }
      case 3:
      {
        // Creating a card needs a name of at least five characters and a type chosen through
        // MemoryCardTypeListener, which sets both indices to -1 when no type is checked. For
        // example, "card" has four characters and is rejected with no message.
        CreateMemoryCardActivity createMemoryCardActivity = (CreateMemoryCardActivity) target;
        String input = createMemoryCardActivity.binding.name.getText().toString();

        if (TextUtils.isEmpty(input) || input.length() < 5
            || createMemoryCardActivity.selectedIndex < 0 || createMemoryCardActivity.pendingIndex < 0)
        {
          return;
        }

        final String normalizedName = input;
        // A non-null info result means the name is taken, and only otherwise is the card created.
        // If createMemoryCard returns false, the activity stays open and shows no message.
        if (NativeLibrary.getMemoryCardInfo(normalizedName) != null)
        {
          Toast.makeText(createMemoryCardActivity, FileHelper.format("A memory card named '%s' already exists.", normalizedName), Toast.LENGTH_LONG).show();
        }
        else if (NativeLibrary.createMemoryCard(normalizedName, createMemoryCardActivity.selectedIndex, createMemoryCardActivity.pendingIndex))
        {
          Toast.makeText(createMemoryCardActivity, FileHelper.format("Memory card '%s' created.", normalizedName), Toast.LENGTH_LONG).show();
          // RESULT_OK tells the caller that a card was created.
          createMemoryCardActivity.setResult(Activity.RESULT_OK);
          createMemoryCardActivity.finish();
        }

        return;
      }
      case 4:
      {
        String[] urls;
        {
          // Builds the URL list from the multi-line text box. urls stays null unless at least one
          // usable line exists and no line failed the placeholder check.
          ArrayList<String> urlsList = new ArrayList<String>();
          CoverDownloadFragment coverDownloadFragment = ((CoverDownloadFragment) target);

          String[] lines = ((EditText) coverDownloadFragment.binding.urlList).getText().toString().split("\n");
          int lineCount = lines.length;

          urls = null;
          // Set when a line lacks every placeholder; no URL list is built then.
          boolean missingVariables = false;
          for (int i = 0; i < lineCount; ++i) {
            String url = lines[i];
            // Blank lines are skipped, but this check runs before trimming, so a line of only
            // spaces counts as a line without placeholders.
            if (!url.isEmpty()) {
              // A line needs at least one of the three placeholders. For the text
              // "a/${serial}.png", then an empty line, then "b/cover.png", the first line is kept
              // and the empty one skipped. The third line stops the loop with the
              // missing-variables toast, so no download starts.
              if (url.contains("${title}") || url.contains("${filetitle}") || url.contains("${serial}")) {
                urlsList.add(url.trim());
                continue;
              }

              Toast.makeText(coverDownloadFragment.getContext(), R.string.download_covers_missing_variables, Toast.LENGTH_SHORT).show();
              missingVariables = true;
              break;
            }
          }

          if (!missingVariables) {
            // Every line was empty, so there is nothing to download.
            if (urlsList.isEmpty()) {
              Toast.makeText(coverDownloadFragment.getContext(), R.string.download_covers_no_urls, Toast.LENGTH_LONG).show();
            } else {
              urls = new String[urlsList.size()];
              urlsList.toArray(urls);
            }
          }
        }

        if (urls != null)
        {
          CoverDownloadFragment coverDownloadFragment = (CoverDownloadFragment) target;
          FragmentActivity activity = coverDownloadFragment.getActivity();
          // Without an attached activity the click does nothing, since both the progress callback
          // and the task need it.
          if (activity != null)
          {
            coverDownloadFragment.binding.urlList.setEnabled(false);
            coverDownloadFragment.binding.downloadButton.setEnabled(false);

            AndroidProgressCallback progressCallback = new AndroidProgressCallback(activity);

            // AsyncTask.execute runs the download off the UI thread on the default serial
            // executor. Progress goes through a callback tied to the activity, because the
            // fragment is dismissed right after.
            AsyncTask.execute(new CoverDownloadTask(coverDownloadFragment, urls, progressCallback, activity));
            coverDownloadFragment.dismiss();
          }

        }
        return;
      }
      case 5:
      {
        // Adds a game folder by opening the system folder picker for local storage with
        // persistable read access. The result returns to MainActivity under request code 7.
        // requireNonNull fails fast if the fragment holds no activity.
        MainActivity mainActivity = ((EmptyGameListFragment) target).mainActivity;
        Objects.requireNonNull(mainActivity);

        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // If no app can handle the picker, startActivityForResult throws, and the user gets a
        // toast instead of a crash.
        try
        {
          mainActivity.startActivityForResult(intent, 7);
        }
        catch(Exception ex)
        {
          Toast.makeText(mainActivity, "Failed to start ACTION_OPEN_DOCUMENT_TREE intent.", Toast.LENGTH_LONG).show();
        }

        return;
      }
      case 6:
      {
        // Importing a patch file: emulation resumes before the chooser opens, and the chosen file
        // of any type comes back to EmulationActivity under request code 3.
        EmulationActivity emulationActivity = (EmulationActivity) target;
        emulationActivity.resumeEmulation();

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        emulationActivity.startActivityForResult(Intent.createChooser(intent,
                emulationActivity.getString(R.string.patches_menu_import_patch_file)), 3);

        return;
      }
      case 7:
      {
        // The same folder picker as id 5, but started from the fragment, so the result goes to
        // DirectoryPickerFragment under request code 1.
        DirectoryPickerFragment argsHolder = (DirectoryPickerFragment) target;

        Objects.requireNonNull(argsHolder);

        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try
        {
          argsHolder.startActivityForResult(intent, 1);
        }
        catch(Exception ex)
        {
          Toast.makeText(argsHolder.getContext(), "Failed to start ACTION_OPEN_DOCUMENT_TREE intent.", Toast.LENGTH_LONG).show();
        }

        return;
      }
      case 8:
      {
        // Switches between the fixed default and no value, based on the checkbox state after the
        // click.
        IntSpinBoxPreference preference = (IntSpinBoxPreference) target;
        // Checked restores and persists the default value. Unchecked sets the field to null and
        // persists a null string.
        if (preference.checkBox.isChecked())
        {
          preference.currentValue = preference.defaultIntValue;
          preference.persistInt(preference.defaultIntValue);
        }
        else
        {
          preference.currentValue = null;
          preference.persistString(null);
        }

        // Redraws the display from the updated currentValue.
        preference.updateDisplay();
        return;
      }
      case 9:
      {
        // While the recycler shows an adapter other than the fragment's own adapter, the click
        // calls refreshContent and keeps the fragment open. It dismisses only when the own adapter
        // is shown.
        LeaderboardListFragment leaderboardListFragment = (LeaderboardListFragment) target;
        if (leaderboardListFragment.fragmentLeaderboardListBinding.recyclerView.getAdapter() != leaderboardListFragment.adapter)
        {
          leaderboardListFragment.refreshContent();
          return;
        }

        leaderboardListFragment.dismiss();
        return;
      }
      case 10:
      {
        RectPreference.RectDialogFragment rectDialogFragment = (RectPreference.RectDialogFragment) target;

        rectDialogFragment.dismiss();
        return;
      }
      default:
      {
        // Setup wizard back step, reached by every id above 10 and by any negative id. It moves
        // the pager one page back, then calls updateButtons so the buttons see the new page.
        SetupWizardActivity setupWizardActivity = (SetupWizardActivity) target;
        ViewPager2 pager = setupWizardActivity.viewPager;
        pager.setCurrentItem(pager.getCurrentItem() - 1);

        setupWizardActivity.updateButtons();

        return;
      }
    }
  }
}
