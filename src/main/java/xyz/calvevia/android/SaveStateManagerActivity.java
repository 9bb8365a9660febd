/*
 * Builds a list of save-state files, each wrapped in a SaveSlot with a display title and an info
 * line, and shows it in a RecyclerView through SaveStateAdapter. listSaveStates does the directory
 * scan and the sort; onCreate hands its result to the adapter, and onActivityResult refills that
 * same list object when request code 1 returns. Each bound row gets fresh load, delete and detail
 * listeners that hold the adapter and the row's slot.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import app.ui.listeners.AchievementSortComparator;
import app.ui.listeners.LocaleAwareActivity;
import app.ui.listeners.SaveStateDeleteClickListener;
import app.ui.listeners.SaveStateInfo;
import app.ui.listeners.SaveStateLoadClickListener;
import xyz.calvevia.cturnip.R;

/**
 * Lists every save state in the save-state folder, newest first. Each row loads or deletes its
 * state; tapping the row shows its details.
 */
public class SaveStateManagerActivity extends LocaleAwareActivity {
    /**
     * Created in onCreate; onActivityResult uses it, so that result path relies on onCreate having
     * run.
     */
    public SaveStateAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_state_manager);

        adapter = new SaveStateAdapter(this, listSaveStates(this));
        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Playing from a state may have written or changed states, so the list is read again.
        if (requestCode == 1) {
            // The adapter keeps this exact list object, so it is cleared and refilled in place
            // rather than replaced.
            adapter.saveStates.clear();
            adapter.saveStates.addAll(listSaveStates(this));
            adapter.notifyDataSetChanged();
        }
    }

    public static List<SaveSlot> listSaveStates(Context context) {
        final List<SaveSlot> saveStates = new ArrayList<>();
        // Only names ending in the case-sensitive suffix .p2s are taken; listFiles gives null when
        // the folder is missing or cannot be read, which yields an empty list.
        final File[] files = NativeLibrary.getSaveStateDirectory().toFile().listFiles((dir, name) -> name.endsWith(".p2s"));
        if (files == null)
            return saveStates;

        final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        for (File file : files) {
            final Matcher matcher = SaveSlot.savePattern.matcher(file.getName());
            // Group 1 of the save pattern is passed as a serial; when the name does not match or
            // the lookup gives null, the title falls back to the file name.
            final String gameName = matcher.matches() ? NativeLibrary.lookupGameNameBySerial(matcher.group(1)) : null;
            final String info = context.getString(R.string.save_state_manager_info_format, file.getName(),
                    dateFormat.format(new Date(file.lastModified())), Formatter.formatShortFileSize(context, file.length()));
            // The first argument is the slot's index in directory order, taken before sorting, so
            // after the sort it need not equal the row position.
            saveStates.add(new SaveSlot(saveStates.size(), file.length(), file.lastModified(), file.getAbsolutePath(),
                    gameName != null ? gameName : file.getName(), info));
        }
        // The final order comes entirely from this comparator, applied to the finished list.
        Collections.sort(saveStates, AchievementSortComparator.BY_UNLOCK_TIME);
        return saveStates;
    }

    public static final class SaveStateAdapter extends RecyclerView.Adapter<SaveStateViewHolder> {
        public final Context context;
        public final SaveStateManagerActivity activity;
        public final List<SaveSlot> saveStates;

        public SaveStateAdapter(SaveStateManagerActivity activity, List<SaveSlot> saveStates) {
            this.context = activity;
            this.activity = activity;
            this.saveStates = saveStates;
        }

        @NonNull
        @Override
        public SaveStateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SaveStateViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_save_state_manager_entry, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SaveStateViewHolder holder, int position) {
            final SaveSlot slot = saveStates.get(position);
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(slot.title);
            ((TextView) holder.itemView.findViewById(R.id.summary)).setText(slot.info);
            slot.loadScreenshot((ImageView) holder.itemView.findViewById(R.id.image), null);
            // Listeners are made anew on every bind because row views are recycled; keeping old
            // ones would act on the slot a view showed before.
            holder.itemView.findViewById(R.id.load).setOnClickListener(new SaveStateLoadClickListener(this, slot));
            holder.itemView.findViewById(R.id.delete).setOnClickListener(new SaveStateDeleteClickListener(this, slot));
            // Tapping the row opens a detail dialog whose confirm action is a load listener for
            // the same slot, as the load button uses.
            holder.itemView.setOnClickListener(v -> {
                final SaveStateInfo info = new SaveStateInfo(slot);
                info.confirmListener = new SaveStateLoadClickListener(this, slot);
                info.show(activity.getSupportFragmentManager(), "SaveStateInfo");
            });
        }

        @Override
        public int getItemCount() {
            return saveStates.size();
        }
    }

    public static final class SaveStateViewHolder extends RecyclerView.ViewHolder {
        public SaveStateViewHolder(View itemView) {
            super(itemView);
        }
    }
}
