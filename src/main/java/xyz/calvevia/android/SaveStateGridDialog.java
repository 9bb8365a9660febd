/*
 * Shows save slots in a frameless grid dialog. An adapter binds each SaveSlot in saveStates to a
 * card with a thumbnail, title and info text, loading screenshots through a per-adapter LruCache.
 * Tapping a card passes its slot to selectListener through handleSelect, and the dialog closes
 * when the listener returns true. A long press opens a popup menu. The grid uses two columns in
 * portrait and four otherwise, chosen when the view is built and again on each configuration
 * change.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.ui.listeners.GenericClickListener;
import app.ui.listeners.ListenerDispatcher;
import xyz.calvevia.cturnip.R;

public final class SaveStateGridDialog extends DialogFragment {
	public SaveStateGridDialog.SaveStateAdapter adapter;
	public GridLayoutManager portraitLayoutManager;
	public GridLayoutManager landscapeLayoutManager;
	public RecyclerView recyclerView;
	/**
	 * Must be set by the caller before any card is tapped, since handleSelect calls it without a
	 * null check.
	 */
	public SaveStateGridDialog.SaveStateSelectListener selectListener;
	/**
	 * Optional; when set, it runs after the dialog's own dismissal handling.
	 */
	public DialogInterface.OnDismissListener dismissListener;
	/**
	 * Read on every bind and count, so the adapter always reflects this list as it stands.
	 */
	public List<SaveSlot> saveStates;
	public String title;

	public static interface SaveStateSelectListener {
		public boolean onSelect(SaveSlot entry);
	}

	public SaveStateGridDialog(List<SaveSlot> saveStates, String title) {
		super(R.layout.fragment_save_state_grid);
		this.saveStates = saveStates;
		this.title = title;
	}

	public static final class SaveStateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		public final SaveStateGridDialog owner;
		/**
		 * Stays null until the holder is first bound; until then taps and long presses do nothing.
		 */
		public SaveSlot entry = null;

		public final View itemView;
		public final TextView summaryView;
		public final TextView timestampView;
		public final ImageView thumbnail;

		public SaveStateViewHolder(SaveStateGridDialog owner, View itemView) {
			super(itemView);
			this.owner = owner;
			this.itemView = itemView;

			thumbnail = itemView.findViewById(R.id.image);
			summaryView = itemView.findViewById(R.id.summary);
			timestampView = itemView.findViewById(R.id.timestamp);

			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (entry == null)
				return;

			handleSelect(owner, entry);
		}

		@Override
		public boolean onLongClick(View v) {
			if (entry == null)
				return false;

			final Context ctx = itemView.getContext();
			final PopupMenu menu = new PopupMenu(ctx, itemView);
			menu.inflate(R.menu.menu_save_state_grid);
			// The load item takes the dialog's title, so the same menu serves whichever action the
			// dialog was opened for.
			menu.getMenu().findItem(R.id.load_state).setTitle(owner.title);
			// Slots without a file path cannot be deleted, so the delete item is removed for them.
			if (!entry.hasPath()) {
				menu.getMenu().removeItem(R.id.delete_state);
			}
			menu.setOnMenuItemClickListener(new ListenerDispatcher(this, 6));
			menu.show();
			return true;
		}
	}

	public static final class SaveStateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public final LayoutInflater inflater;
		public final SaveStateGridDialog owner;
		/**
		 * With the default entry size, at most 16 thumbnails are kept. The cache is shared by
		 * every card of this adapter and starts empty each time onViewCreated makes a new adapter.
		 */
		public final LruCache<String, Bitmap> thumbnailCache = new LruCache<>(16);

		public SaveStateAdapter(SaveStateGridDialog owner) {
			super();
			this.owner = owner;
			inflater = LayoutInflater.from(owner.getContext());
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new SaveStateGridDialog.SaveStateViewHolder(owner, inflater.inflate(R.layout.layout_save_state_grid_entry, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final SaveStateGridDialog.SaveStateViewHolder vh = (SaveStateGridDialog.SaveStateViewHolder)holder;
			final SaveSlot entry = owner.saveStates.get(position);

			vh.entry = entry;
			entry.loadScreenshot(vh.thumbnail, thumbnailCache);
			vh.summaryView.setText(entry.title);
			vh.timestampView.setText(entry.info);
		}

		@Override
		public int getItemViewType(int position) {
			// Every row uses the same layout, so the layout id serves as the one view type.
			return R.layout.layout_save_state_grid_entry;
		}

		@Override
		public int getItemCount() {
			return owner.saveStates.size();
		}
	}

	public void updateLayoutManager() {
		// Any orientation other than portrait, including landscape, uses the four-column manager.
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			recyclerView.setLayoutManager(portraitLayoutManager);
		} else {
			recyclerView.setLayoutManager(landscapeLayoutManager);
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLayoutManager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the dialog frame and applies the emulation overlay style; this must happen in
		// onCreate, before the dialog is built.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.EmulationActivityOverlay);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		adapter = new SaveStateAdapter(this);

		((TextView)view.findViewById(R.id.title)).setText(title);
		recyclerView = view.findViewById(R.id.grid);
		recyclerView.setAdapter(adapter);
		view.findViewById(R.id.close).setOnClickListener(new GenericClickListener(this, 4));

		// Both managers are built once; updateLayoutManager only swaps which one the grid uses.
		portraitLayoutManager = new GridLayoutManager(getContext(), 2);
		landscapeLayoutManager = new GridLayoutManager(getContext(), 4);
		updateLayoutManager();
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	public static void handleSelect(SaveStateGridDialog owner, SaveSlot entry) {
		// When the listener returns false the dialog stays open, so another slot can be chosen.
		if (owner.selectListener.onSelect(entry)) {
			owner.dismiss();
		}
	}

    @Override
    public void onDestroyView() {
		super.onDestroyView();
    }
}
