/*
 * Shows a dialog listing the current game's achievements: a header filled from NativeLibrary
 * totals, and a scrolling list whose rows load badge images off the UI thread. The constructor
 * sorts the array, onCreate sets the frameless style, onCreateView inflates the layout, and
 * onViewCreated connects the RecyclerView to AchievementAdapter and fills the header. Each bind in
 * the adapter starts a BadgeLoadTask. The task downloads a missing badge file, decodes it, and
 * posts the bitmap back only if the row's ImageView still carries that task's path as its tag. The
 * adapter hands its one LruCache to every task it creates.
 */
package app.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import xyz.calvevia.android.Achievement;
import xyz.calvevia.android.FileHelper;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.URLDownloader;
import xyz.calvevia.cturnip.R;

public final class AchievementListFragment extends DialogFragment {

	/**
	 * Sorted in place by the constructor, and the adapter indexes into this same array, so row i
	 * shows achievements[i] in sorted order.
	 */
	public final Achievement[] achievements;

	/**
	 * Optional callback that onDismiss runs before the base class handles the dismissal; when
	 * null, nothing extra happens.
	 */
	public DialogInterface.OnDismissListener onDismissListener;
	public RecyclerView recyclerView;
	public AchievementAdapter adapter;

	public static final class AchievementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * No sizeOf override is given, so the capacity of 128 counts entries: up to 128 decoded
		 * bitmaps stay keyed by badge path before the least recently used one is evicted.
		 */
		public LruCache<String, Bitmap> badgeCache;
		public final Achievement[] achievements;
		public final LayoutInflater inflater;

		public AchievementAdapter(Context context, Achievement[] achievementArr) {
			this.badgeCache = new LruCache<>(128);
			this.inflater = LayoutInflater.from(context);
			this.achievements = achievementArr;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
			AchievementViewHolder achievementViewHolder = (AchievementViewHolder) viewHolder;
			Achievement achievement = this.achievements[i];
			ImageView imageView = (ImageView) achievementViewHolder.view.findViewById(R.id.icon);
			// Resets to the lock icon first, because a recycled holder still shows the previous
			// row's badge until the new task finishes, and clears the tag, so the previous row's
			// task no longer matches.
			imageView.setImageDrawable(achievementViewHolder.view.getContext().getDrawable(R.drawable.ic_baseline_lock_24));
			imageView.setTag(null);
			// A null badge path leaves the lock icon in place and starts no task.
			String badgePath = achievement.getBadgePath();
			if (badgePath != null) {
				// The task constructor sets the view's tag to badgePath. THREAD_POOL_EXECUTOR lets
				// several rows load in parallel instead of queuing on AsyncTask's serial default.
				new BadgeLoadTask(this.badgeCache, imageView, achievement.getId(), badgePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
			((TextView) achievementViewHolder.view.findViewById(R.id.title)).setText(achievement.getName());
			((TextView) achievementViewHolder.view.findViewById(R.id.description)).setText(achievement.getDescription());
			((ImageView) achievementViewHolder.view.findViewById(R.id.locked_icon)).setImageDrawable(achievementViewHolder.view.getContext().getDrawable(!achievement.isLocked() ? R.drawable.ic_baseline_lock_open_24 : R.drawable.ic_baseline_lock_24));
			// The resource pattern is passed to String.format with an Integer, so its placeholder
			// must accept an integer.
			String format = String.format(achievementViewHolder.view.getContext().getString(R.string.achievement_points_format_string), Integer.valueOf(achievement.getPoints()));
			((TextView) achievementViewHolder.view.findViewById(R.id.points)).setText(format);
		}

		@Override
		public final int getItemCount() {
			// A null array counts as empty, giving zero rows.
			Achievement[] achievements = this.achievements;
			if (achievements != null) {
				return achievements.length;
			}
			return 0;
		}

		@Override
		public final int getItemViewType(int position) {
			// Every position returns the same value, so all rows form one view type and share one
			// recycle pool; onCreateViewHolder ignores viewType.
			return R.layout.layout_game_list_entry;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			// With attachToRoot false, RecyclerView adds the row itself but the parent's layout
			// params still apply.
			return new AchievementViewHolder(this.inflater.inflate(R.layout.layout_achievement_entry, viewGroup, false));
		}
	}

	/**
	 * Keeps the row's root view so onBindViewHolder can find child views by id; onLongClick
	 * returns false, leaving the event unconsumed.
	 */
	public static final class AchievementViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		public final View view;

		public AchievementViewHolder(View view) {
			super(view);
			this.view = view;
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public final void onClick(View view) {
		}

		@Override
		public final boolean onLongClick(View view) {
			return false;
		}
	}

	/**
	 * Makes sure the file at badgePath exists, downloading it when absent, then decodes it on a
	 * pool thread and hands the bitmap to the UI thread.
	 */
	public static final class BadgeLoadTask extends AsyncTask<Void, Void, Bitmap> {
		public LruCache<String, Bitmap> cache;
		/**
		 * Held weakly so a task that outlives its row or the dialog does not keep the ImageView
		 * alive; onPostExecute skips the update once it has been collected.
		 */
		public WeakReference<ImageView> iconRef;
		public int achievementId;
		public String badgePath;

		public BadgeLoadTask(LruCache<String, Bitmap> cache, ImageView imageView, final int achievementId, final String badgePath) {
			this.cache = cache;
			this.iconRef = new WeakReference<>(imageView);
			this.achievementId = achievementId;
			this.badgePath = badgePath;
			// Tagging happens on the UI thread at construction. A later bind clears the tag and
			// sets it to another task's string, which makes this task's result be dropped.
			imageView.setTag(badgePath);
		}

		@Override
		public final Bitmap doInBackground(Void... voidArr) {
			Bitmap decodeFile;
			try {
				File file = new File(this.badgePath);
				if (!file.exists()) {
					Log.i("AchievementListFragment", FileHelper.format("Badge for achievement %d doesn't exist, downloading to '%s'", Integer.valueOf(this.achievementId), this.badgePath));
					// The native library supplies the download URL by achievement id; a null URL
					// ends the task with no bitmap.
					String cheevoBadgeURL = NativeLibrary.getCheevoBadgeURL(this.achievementId);
					if (cheevoBadgeURL == null) {
						Log.e("AchievementListFragment", FileHelper.format("Failed to get URL for achievement %d", Integer.valueOf(this.achievementId)));
						return null;
					}
					Log.i("AchievementListFragment", FileHelper.format("URL for achievement %d badge: '%s'", Integer.valueOf(this.achievementId), cheevoBadgeURL));
					URLDownloader uRLDownloader = new URLDownloader(null);
					if (!uRLDownloader.get(cheevoBadgeURL)) {
						Log.e("AchievementListFragment", FileHelper.format("Failed to download '%s'", cheevoBadgeURL));
						return null;
					}
					try {
						FileOutputStream stream = new FileOutputStream(file);
						try {
							stream.write(uRLDownloader.getData());
						} catch (Throwable th) {
							try {
								stream.close();
							} catch (Throwable th2) {
								th.addSuppressed(th2);
							}
							throw th;
						}
						stream.close();
					} catch (Exception e) {
						Log.e("AchievementListFragment", "Failed to write file: " + e.toString());
						file.delete();
						return null;
					}
				}
				// decodeFile returns null for a file it cannot decode; that null is not cached and
				// becomes the task's result.
				decodeFile = BitmapFactory.decodeFile(this.badgePath);
				if (!(decodeFile == null || this.cache == null)) {
					// Locks on the cache object itself, the same lock every task of the adapter
					// uses, since tasks finish on different pool threads.
					synchronized (this.cache) {
						this.cache.put(this.badgePath, decodeFile);
					}
				}
			} catch (Exception e3) {
				// Any other exception also ends the task with a null result.
				return null;
			}
			return decodeFile;
		}

		@Override
		public final void onPostExecute(Bitmap bitmap) {
			// Runs on the UI thread after doInBackground. The tag check compares references, so it
			// passes only for the exact String this task stored in its constructor.
			ImageView imageView = this.iconRef.get();
			// The view may have been rebound to another badge in the meantime
			if (imageView != null && imageView.getTag() == this.badgePath) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Arrays.sort reorders the caller's array in place, so the caller sees the sorted order too; a
	 * null array throws here.
	 */
	public AchievementListFragment(Achievement[] achievementArr) {
		this.achievements = achievementArr;
		Arrays.sort(this.achievements, AchievementSortComparator.BY_LOCK_THEN_NAME);
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// setStyle affects the dialog only if it is called before the dialog is created, which is
		// why it runs in onCreate.
		setStyle(STYLE_NO_FRAME, R.style.EmulationActivityOverlay);
	}

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		DialogInterface.OnDismissListener onDismissListener = this.onDismissListener;
		if (onDismissListener != null) {
			// The extra listener runs before super.onDismiss, so it sees the dismissal first.
			onDismissListener.onDismiss(dialogInterface);
		}
		super.onDismiss(dialogInterface);
	}

	@Override
	public final void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		// A new adapter is built each time the view is created, so a recreated view starts with an
		// empty badge cache.
		this.adapter = new AchievementAdapter(getContext(), this.achievements);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		this.recyclerView = recyclerView;
		recyclerView.setAdapter(this.adapter);
		// The default orientation is LinearLayoutManager.VERTICAL.
		this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		this.recyclerView.addItemDecoration(new DividerItemDecoration(this.recyclerView.getContext(), DividerItemDecoration.VERTICAL));
		view.findViewById(R.id.close).setOnClickListener(new GenericClickListener(this, 0));
		// A null title leaves the layout's own title text in place.
		String cheevoGameTitle = NativeLibrary.getCheevoGameTitle();
		if (cheevoGameTitle != null) {
			if (NativeLibrary.isCheevosChallengeModeActive()) {
				cheevoGameTitle = String.format(getString(R.string.achievement_title_challenge_mode_format_string), new Object[]{cheevoGameTitle});
			}
			((TextView) view.findViewById(R.id.title)).setText(cheevoGameTitle);
		}
		// The two counts drive both the summary and the progress bar. For example, 3 unlocked out
		// of 10 gives a bar with max 10 and progress 3, and a summary whose first two arguments
		// are 3 and 10, followed by earned and maximum points.
		int cheevoCount = NativeLibrary.getCheevoCount();
		int unlockedCheevoCount = NativeLibrary.getUnlockedCheevoCount();
		((TextView) view.findViewById(R.id.summary)).setText(String.format(getString(R.string.achievement_summary_format_string), new Object[]{Integer.valueOf(unlockedCheevoCount), Integer.valueOf(cheevoCount), Integer.valueOf(NativeLibrary.getCheevoPointsForGame()), Integer.valueOf(NativeLibrary.getCheevoMaximumPointsForGame())}));
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setMax(cheevoCount);
		progressBar.setProgress(unlockedCheevoCount);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		// With no icon path, the header icon keeps the layout's default image.
		String cheevoGameIconPath = NativeLibrary.getCheevoGameIconPath();
		if (cheevoGameIconPath != null) {
			new CoverDecodeTask(imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{cheevoGameIconPath});
		}
	}

	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		// attachToRoot is false because DialogFragment adds the returned view to its dialog
		// itself.
		return layoutInflater.inflate(R.layout.fragment_achievement_list, viewGroup, false);
	}
}
