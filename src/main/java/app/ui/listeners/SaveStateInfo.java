/*
 * Dialog fragment for one save slot. The layout given to the superclass constructor is inflated by
 * the fragment, and onViewCreated fills it from saveSlot. dismissListener and confirmListener are
 * assigned by the caller after construction.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import xyz.calvevia.android.SaveSlot;
import xyz.calvevia.cturnip.R;

/**
 * Details of one save state: its screenshot, title and info. The confirm button runs
 * confirmListener and closes the dialog.
 */
public final class SaveStateInfo extends DialogFragment {
    public final SaveSlot saveSlot;
    public DialogInterface.OnDismissListener dismissListener;
    public View.OnClickListener confirmListener;

    /**
     * The layout id goes to the DialogFragment constructor, which inflates it, so no onCreateView
     * is needed.
     */
    public SaveStateInfo(SaveSlot saveSlot) {
        super(R.layout.dialog_save_state_info);
        this.saveSlot = saveSlot;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.title)).setText(saveSlot.title);
        ((TextView) view.findViewById(R.id.summary)).setText(saveSlot.info);
        saveSlot.loadScreenshot((ImageView) view.findViewById(R.id.image), null);
        // The confirm click goes to ActionClickListener kind 1, with this fragment as its target.
        view.findViewById(R.id.confirm).setOnClickListener(new ActionClickListener(this, 1));
    }
}
