/*
 * Keeps the memory card type radio buttons mutually exclusive by hand. It turns the checked button
 * into the two indices that ActionClickListener id 3 passes to createMemoryCard.
 */
package app.ui.listeners;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import xyz.calvevia.android.CreateMemoryCardActivity;

public final class MemoryCardTypeListener implements CompoundButton.OnCheckedChangeListener
{
    public final CreateMemoryCardActivity activity;

    public MemoryCardTypeListener(CreateMemoryCardActivity createMemoryCardActivity)
    {
        this.activity = createMemoryCardActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
    {
        // Unchecking events are ignored, so clearing the other buttons below cannot change the
        // indices.
        if(!isChecked)
            return;

        CreateMemoryCardActivity activity = this.activity;
        for (RadioButton rb : activity.radioButtons)
        {
            if (rb != compoundButton)
                rb.setChecked(false);
        }

        // File cards map to selectedIndex 1, with pendingIndex 1 to 4 for 8, 16, 32 and 64 MB, so
        // 32 MB gives 1 and 3. A folder gives 2 and 0. No match gives -1 and -1, which blocks
        // creation.
        if (activity.binding.mcFile8MB.isChecked())
        {
            activity.selectedIndex = 1;
            activity.pendingIndex = 1;
        }
        else if (activity.binding.mcFile16MB.isChecked())
        {
            activity.selectedIndex = 1;
            activity.pendingIndex = 2;
        }
        else if (activity.binding.mcFile32MB.isChecked())
        {
            activity.selectedIndex = 1;
            activity.pendingIndex = 3;
        }
        else if (activity.binding.mcFile64MB.isChecked())
        {
            activity.selectedIndex = 1;
            activity.pendingIndex = 4;
        }
        else if (activity.binding.mcFolder.isChecked())
        {
            activity.selectedIndex = 2;
            activity.pendingIndex = 0;
        }
        else
        {
            activity.selectedIndex = -1;
            activity.pendingIndex = -1;
        }

        // Runs after the indices are set, so the confirm state reflects the new choice.
        activity.updateConfirmState();
    }
}
