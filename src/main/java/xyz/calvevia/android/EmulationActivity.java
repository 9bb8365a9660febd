/*
 * Runs an emulator session on Android. It creates the render surface, starts the native emulation
 * thread, and passes surface, sensor, back-key and activity-result events to NativeLibrary. A
 * pause menu dialog swaps pages into its content frame. When the menu closes, changed settings are
 * applied right away, or deferred through pendingSurfaceSetup until surfaceChanged has a valid
 * surface. Setting lookups try activeInputSettings (chosen by loadInputSettings) before the
 * default SharedPreferences. updateTouchscreenController uses those settings to build or remove
 * the touch overlay and to register or unregister the accelerometer. onCreate blocks on this
 * activity's monitor until the emulation thread signals it.
 */
package xyz.calvevia.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.util.List;
import java.util.Set;

import app.ui.listeners.AchievementListFragment;
import app.ui.listeners.CoverDecodeTask;
import app.ui.listeners.EmulationCancelListener;
import app.ui.listeners.EmulationMenuClickListener;
import app.ui.listeners.EmulationOverlayClickListener;
import app.ui.listeners.EmulationPreferenceListener;
import app.ui.listeners.EmulationSettingsListener;
import app.ui.listeners.GameInfo;
import ui.GameMenuClickListener;
import app.ui.listeners.IniPreferenceStore;
import app.ui.listeners.InputDeviceWatcher;
import app.ui.listeners.LeaderboardDismissListener;
import app.ui.listeners.ListenerDispatcher;
import app.ui.listeners.LocaleAwareActivity;
import ui.PatchMenuClickListener;
import app.ui.listeners.StateSlotListener;

import callbacks.BoundClickListener;
import util.ViewBinder;
import databinding.EmulationBinding;
import databinding.OverlayBinding;

import xyz.calvevia.cturnip.R;

public class EmulationActivity extends LocaleAwareActivity
		implements SurfaceHolder.Callback, SensorEventListener {

	/**
	 * Pause-menu page with two entries, achievements and leaderboards; it keeps the owning menu
	 * dialog and the activity so its click listeners can reach them.
	 */
	public static final class AchievementMenuFragment extends PreferenceFragmentCompat {
		public MenuDialogFragment menuDialog;
		public EmulationActivity activity;

		public AchievementMenuFragment(MenuDialogFragment menuDialog, EmulationActivity activity) {
			this.menuDialog = menuDialog;
			this.activity = activity;
		}

		/**
		 * Builds a Preference from a string and a drawable resource id and appends it to the
		 * current screen, so it must only run after onCreatePreferences has installed a screen.
		 */
		public final void addMenuItem(int title, int icon, boolean enabled, Preference.OnPreferenceClickListener onClick) {
			Preference item = new Preference(getContext());
			item.setTitle(title);
			item.setIcon(icon);
			item.setOnPreferenceClickListener(onClick);
			item.setEnabled(true);

			getPreferenceScreen().addPreference(item);
		}

		@Override
		public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// An empty screen is created and installed first because addMenuItem appends to
			// whatever getPreferenceScreen returns.
			final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getContext());
			setPreferenceScreen(root);

			addMenuItem(R.string.emulation_menu_achievements, R.drawable.ic_baseline_trophy_24, true, new BoundClickListener(this, 4));
			addMenuItem(R.string.emulation_menu_leaderboards, R.drawable.ic_baseline_timer_24, true, new ListenerDispatcher(this, 1));
		}
	}

	/**
	 * Main pause-menu page, shown by showPage for page 1 and for any page number it does not
	 * otherwise handle.
	 */
	public static final class GameMenuFragment extends PreferenceFragmentCompat {
		public MenuDialogFragment menuDialog;
		public EmulationActivity activity;

		public GameMenuFragment(MenuDialogFragment menuDialog, EmulationActivity activity) {
			this.menuDialog = menuDialog;
			this.activity = activity;
		}

		/**
		 * Unlike the achievements page, this one applies the enabled flag, so gated entries appear
		 * but cannot be clicked.
		 */
		public final void addMenuItem(int title, int icon, boolean enabled, Preference.OnPreferenceClickListener onClick) {
			Preference item = new Preference(getContext());
			item.setTitle(title);
			item.setIcon(icon);
			item.setOnPreferenceClickListener(onClick);
			item.setEnabled(enabled);

			getPreferenceScreen().addPreference(item);
		}

		@Override
		public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getContext());
			setPreferenceScreen(root);

			// Native state is queried each time the page is built, so reopening the menu reflects
			// the current achievement mode and game.
			final boolean cheevosEnabled = NativeLibrary.isCheevosActive();
			final boolean hardcoreModeEnabled = NativeLibrary.isCheevosChallengeModeActive();
			// Achievements are offered only when they are active and at least one exists; a count
			// of zero disables the entry.
			final boolean hasCheevos = cheevosEnabled && NativeLibrary.getCheevoCount() > 0;
			final GameInfo gameInfo = NativeLibrary.getGameInfo();
			// hasGameInfo is false both when no game info exists and when hasPnach returns false;
			// it gates the load and save state entries.
			final boolean hasGameInfo = gameInfo != null && gameInfo.hasPnach();

			// Loading a state also needs challenge mode to be off, while saving needs only game
			// info; the patch codes entry further down is likewise disabled in challenge mode.
			addMenuItem(R.string.emulation_menu_load_state, R.drawable.ic_baseline_open_in_browser_24, hasGameInfo && !hardcoreModeEnabled, new GameMenuClickListener(this, 0));
			addMenuItem(R.string.emulation_menu_save_state, R.drawable.ic_baseline_save_24, hasGameInfo, new EmulationPreferenceListener(this, 0));
			addMenuItem(R.string.emulation_menu_toggle_frame_limiter, R.drawable.ic_baseline_speed_24, true, new GameMenuClickListener(this, 1));
			addMenuItem(R.string.emulation_menu_toggle_software_renderer, R.drawable.ic_baseline_format_paint_24, true, new EmulationPreferenceListener(this, 1));
			addMenuItem(R.string.emulation_menu_exit_game, R.drawable.ic_baseline_exit_to_app_24, true, new GameMenuClickListener(this, 2));
			addMenuItem(R.string.emulation_menu_achievements, R.drawable.ic_baseline_trophy_24, hasCheevos, new EmulationPreferenceListener(this, 2));
			addMenuItem(R.string.emulation_menu_patch_codes, R.drawable.ic_baseline_edit_24, !hardcoreModeEnabled, new GameMenuClickListener(this, 3));
			addMenuItem(R.string.emulation_menu_change_disc, R.drawable.ic_baseline_album_24, true, new EmulationPreferenceListener(this, 3));
			addMenuItem(R.string.emulation_menu_reset_console, R.drawable.ic_baseline_restart_alt_24, true, new GameMenuClickListener(this, 4));
		}
	}

	/**
	 * Frameless overlay dialog holding the menu header, buttons and a content frame into which
	 * showPage places one page at a time.
	 */
	public static final class MenuDialogFragment extends DialogFragment {
		public OverlayBinding binding;
		/**
		 * These flags are set when a settings page is opened, not when a value is edited, and
		 * handleMenuClosed reads them to decide what to reapply.
		 */
		public boolean settingsChanged = false;
		public boolean gameSettingsChanged = false;
		/**
		 * Last GameInfo shown in the header; updateGameInfo compares against it to skip redundant
		 * refreshes.
		 */
		public GameInfo gameInfo = null;
		public EmulationActivity activity;

		public MenuDialogFragment(EmulationActivity activity) {
			super();
			this.activity = activity;
		}

		/**
		 * Global settings are applied only while an emulation thread exists: at once if the render
		 * surface is valid, otherwise deferred to surfaceChanged via pendingSurfaceSetup. Game
		 * settings go through reloadSettings, which applies the same deferral rule.
		 */
		public final void handleMenuClosed(boolean unpause) {
			if (settingsChanged) {
				if (NativeLibrary.hasEmulationThread()) {
					if (NativeLibrary.hasValidRenderSurface()) {
						NativeLibrary.applySettings();
						activity.applyAllSettings();
					} else {
						activity.pendingSurfaceSetup = true;
					}
				}
			}
			if (gameSettingsChanged) {
				EmulationActivity.reloadSettings(activity);
			}
			// With unpause false the VM stays paused and only the system bars are hidden, which
			// showMenuDialog relies on when it replaces an open menu.
			if (unpause) {
				activity.resumeEmulation();
			} else {
				activity.hideSystemUi();
			}
			// Clearing the activity's reference lets the next showMenuDialog treat the menu as
			// closed instead of dismissing this instance again.
			activity.menuDialog = null;
		}

		@Override
		public final void onCancel(DialogInterface dialog) {
			// Back or a touch outside cancels the dialog, and that is treated as closing the menu
			// and resuming emulation.
			handleMenuClosed(true);
		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// No frame and the overlay theme, so the layout draws over the emulation surface
			// without standard dialog chrome.
			setStyle(DialogFragment.STYLE_NO_FRAME, R.style.EmulationActivityOverlay);
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflated without a parent; the returned root becomes the dialog's content view.
			View view = inflater.inflate(R.layout.fragment_emulation_activity_overlay, null, false);

			// Each required child is looked up in turn; missingId names the one that was not found.
			int missingId = R.id.button_container;
			if ((LinearLayout) ViewBinder.findChildViewById(view, R.id.button_container) != null) {
				missingId = R.id.close;
				ImageButton closeButton = ViewBinder.findChildViewById(view, R.id.close);
				if (closeButton != null) {
					missingId = R.id.content;
					if ((FrameLayout) ViewBinder.findChildViewById(view, R.id.content) != null) {
						missingId = R.id.controller_settings;
						ImageButton controllerSettingsButton = ViewBinder.findChildViewById(view, R.id.controller_settings);
						if (controllerSettingsButton != null) {
							missingId = R.id.cover_image;
							ImageView coverImage = ViewBinder.findChildViewById(view, R.id.cover_image);
							if (coverImage != null) {
								missingId = R.id.game_properties;
								ImageButton gamePropertiesButton = ViewBinder.findChildViewById(view, R.id.game_properties);
								if (gamePropertiesButton != null) {
									missingId = R.id.menu;
									ImageButton menuButton = ViewBinder.findChildViewById(view, R.id.menu);
									if (menuButton != null) {
										missingId = R.id.settings;
										ImageButton settingsButton = ViewBinder.findChildViewById(view, R.id.settings);
										if (settingsButton != null) {
											missingId = R.id.subtitle;
											TextView subtitleView = ViewBinder.findChildViewById(view, R.id.subtitle);
											if (subtitleView != null) {
												missingId = R.id.title;
												TextView titleView = ViewBinder.findChildViewById(view, R.id.title);
												if (titleView != null) {
													LinearLayout root = (LinearLayout) view;
													// binding must be set here because onViewCreated and
													// updateGameInfo dereference its views.
													binding = new OverlayBinding(root, closeButton, controllerSettingsButton, coverImage,
															gamePropertiesButton, menuButton, settingsButton, subtitleView, titleView);
													return root;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Reached only when one of the lookups above failed; missingId then holds the id of
			// the first absent view, and its resource name goes into the message.
			throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
		}

		@Override
		public final void onViewCreated(View view, Bundle savedInstanceState) {
			// The first page appears without animation; page 1 selects the game menu in showPage.
			showPage(1, false);
			binding.coverImage.setOnClickListener(new EmulationMenuClickListener(this, 0));
			binding.gameInfoButton.setOnClickListener(new EmulationMenuClickListener(this, 2));
			binding.closeButton.setOnClickListener(new EmulationOverlayClickListener(this, 2));
			binding.menuButton.setOnClickListener(new EmulationOverlayClickListener(this, 0));
			binding.controllerSettingsButton.setOnClickListener(new EmulationMenuClickListener(this, 1));
			binding.settingsButton.setOnClickListener(new EmulationOverlayClickListener(this, 1));
			// binding now exists, so this call fills the header even if an earlier call from
			// showMenuDialog returned early.
			updateGameInfo();
		}

		/** Hides the menu while the touch overlay is edited; finishing the edit shows it again. */
		public final void setSettingsVisible(boolean visible) {
			// getDialog is null before the dialog is created and after it is destroyed, so the
			// call does nothing then. Hiding, unlike dismissing, does not run handleMenuClosed, so
			// the VM stays paused while hidden.
			if (getDialog() != null) {
				if (visible) {
					getDialog().show();
				} else {
					getDialog().hide();
				}
			}
		}

		/**
		 * Dismissing does not trigger onCancel, so handleMenuClosed is called explicitly after
		 * dismiss.
		 */
		public final void dismissMenu(boolean unpause) {
			dismiss();
			handleMenuClosed(unpause);
		}

		/**
		 * Maps a page number to a fragment: 2 is game properties, 3 settings, 4 controller
		 * settings, 5 achievements, anything else the game menu. The chosen fragment replaces
		 * whatever is in the content frame of the child fragment manager.
		 */
		public final void showPage(int page, boolean animate) {
			if (page == 0) {
				throw new NullPointerException();
			}

			Fragment fragment;
			switch (page) {
				case 2: {
					GameListEntry gameListEntry = null;
					if (gameInfo != null) {
						gameListEntry = NativeLibrary.getGameListEntry(gameInfo.path);
					}

					// The game properties page needs a game list entry for the current game's
					// path. Without one, an empty Fragment is shown and gameSettingsChanged is
					// left as it was.
					if (gameListEntry != null) {
						fragment = new GamePropertiesFragment(gameListEntry);
						// Opening game properties marks game settings for reload when the menu
						// closes.
						gameSettingsChanged = true;
					} else {
						fragment = new Fragment();
					}
					break;
				}

				case 3:
					fragment = new SettingsFragment();
					// Opening the settings page marks global settings for reapplication when the
					// menu closes.
					settingsChanged = true;
					break;

				case 4: {
					ControllerSettingsFragment controllerSettingsFragment = new ControllerSettingsFragment();
					fragment = controllerSettingsFragment;

					// The fragment receives the activity's current overlay, which is null while no
					// overlay is shown, along with the activity's game settings store.
					controllerSettingsFragment.touchscreenController = activity.touchscreenOverlay;
					// Re-read the file, which the game properties page may have written since.
					if (activity.gameSettings != null)
						activity.gameSettings.loadFromFile();
					controllerSettingsFragment.gameSettings = activity.gameSettings;

					// Four separate EmulationSettingsListener instances bound to this dialog fill
					// the fragment's host and callback slots.
					controllerSettingsFragment.settingsHost = new EmulationSettingsListener(this);
					controllerSettingsFragment.viewChangeListener = new EmulationSettingsListener(this);
					controllerSettingsFragment.resetListener = new EmulationSettingsListener(this);
					controllerSettingsFragment.completionListener = new EmulationSettingsListener(this);

					// Whether game settings or global settings are marked for reapplication
					// depends on which store the controller page edits.
					if (controllerSettingsFragment.isUsingGameSettings()) {
						gameSettingsChanged = true;
					} else {
						settingsChanged = true;
					}
					break;
				}

				case 5:
					fragment = new AchievementMenuFragment(this, activity);
					break;

				default:
					fragment = new GameMenuFragment(this, activity);
					break;
			}

			FragmentManager childFragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransition = childFragmentManager.beginTransaction();

			// The fade is used only for page changes after the first, for example when
			// showControllerSettings passes true.
			if (animate) {
				fragmentTransition.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 0, 0);
			}

			// replace keeps exactly one page in the content frame; commit schedules the
			// transaction rather than running it immediately.
			fragmentTransition.replace(R.id.content, fragment);
			fragmentTransition.commit();
		}

		/**
		 * Opens the controller settings page with the fade animation.
		 */
		public final void showControllerSettings() {
			showPage(4, true);
		}

		/**
		 * Returns early when the same non-null GameInfo instance is already shown (an identity
		 * check, not equality) or when the view does not exist yet. In the second case gameInfo
		 * stays unchanged, so a later call still refreshes the header.
		 */
		public final void updateGameInfo() {
			final GameInfo gi = NativeLibrary.getGameInfo();
			if (this.gameInfo != null && this.gameInfo == gi) {
				return;
			}

			if (binding == null) {
				return;
			}

			this.gameInfo = gi;
			// The placeholder cover is set first so a previous game's cover does not remain when
			// the new game has none or decoding fails.
			binding.coverImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_media_cdrom_case));
			if (gi != null) {
				final String coverPath = gi.coverPath;
				if (coverPath != null) {
					// The cover file is decoded on the shared thread pool, and the task receives
					// the image view so it can update it.
					new CoverDecodeTask(binding.coverImage)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, coverPath);
				}

				// gi.path is parsed as a Uri. The document display name is preferred, then the
				// last path segment, and otherwise the raw string. Any exception while resolving
				// leaves the name null.
				String pathFilename = gi.path;
				try {
					final Uri documentUri = pathFilename != null ? Uri.parse(pathFilename) : null;
					if (documentUri != null) {
						String documentFilename = FileHelper.getDocumentNameFromUri(activity, documentUri);
						if (documentFilename == null) {
							documentFilename = documentUri.getLastPathSegment();
						}
						if (documentFilename != null) {
							pathFilename = documentFilename;
						}
					}
				} catch (Exception e) {
					pathFilename = null;
				}

				binding.titleView.setText(gi.title);
				// The subtitle is shown only when both title and serial exist. For example, name
				// game.iso, serial ABC-123 and crc 0x1A2B give "game.iso (ABC-123 / 00001A2B)",
				// because %08X pads the crc to eight uppercase hex digits.
				binding.subtitleView.setText(gi.title != null && gi.serial != null
						? FileHelper.format("%s (%s / %08X)", pathFilename, gi.serial, gi.crc)
						: null);
			} else {
				binding.titleView.setText(null);
				binding.subtitleView.setText(null);
			}
		}
	}

	/**
	 * Waits on a worker thread for native save-state writes to finish while a progress dialog
	 * shows, then closes the activity. onPreExecute creates the dialog before the background work
	 * starts, so onPostExecute can dismiss it.
	 */
	public static final class SaveStateFlushTask extends AsyncTask<Void, Void, Void> {
		public ProgressDialog progressDialog;
		public EmulationActivity activity;

		public SaveStateFlushTask(EmulationActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public final Void doInBackground(Void... args) {
			// Blocks the pool thread, not the UI thread, until the native flush returns.
			NativeLibrary.waitForSaveStateFlush();
			return null;
		}

		@Override
		public final void onPostExecute(Void result) {
			super.onPostExecute(result);

			progressDialog.dismiss();
			activity.finish();
		}

		@Override
		public final void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getString(R.string.wait_for_save_on_shutdown));
			progressDialog.show();
		}
	}

	public static void showAchievements(EmulationActivity emulationActivity) {
		// A null list means no dialog will appear whose dismissal could resume the VM, so
		// emulation is resumed here instead.
		final Achievement[] achievements = NativeLibrary.getCheevoList();
		if (achievements == null) {
			emulationActivity.resumeEmulation();
			return;
		}

		AchievementListFragment achievementListFragment = new AchievementListFragment(achievements);
		achievementListFragment.show(emulationActivity.getSupportFragmentManager(), "fragment_achievement_list");
		// The dismiss listener is attached after show; the fragment's dialog is created later,
		// during the fragment transaction.
		achievementListFragment.onDismissListener = new LeaderboardDismissListener(emulationActivity, 1);
	}

	public static void showSaveStateGrid(EmulationActivity emulationActivity, final boolean saving) {
		final GameInfo gameInfo = NativeLibrary.getGameInfo();
		if (gameInfo == null || !gameInfo.hasPnach()) {
			return;
		}

		// Slots are listed for the current game's serial and crc. With no slots the grid is
		// skipped and emulation resumes at once.
		final List<SaveSlot> saveSlots = SaveSlot.listSlots(emulationActivity, gameInfo.serial, gameInfo.crc);
		if (saveSlots == null || saveSlots.isEmpty()) {
			emulationActivity.resumeEmulation();
			return;
		}

		// The same grid serves both directions; saving picks the save-state title and is also
		// passed to the slot listener.
		SaveStateGridDialog saveStateGridDialog = new SaveStateGridDialog(saveSlots, emulationActivity.getString(saving ? R.string.emulation_menu_save_state : R.string.emulation_menu_load_state));
		saveStateGridDialog.selectListener = new StateSlotListener(emulationActivity, saving);
		final LeaderboardDismissListener dismissListener = new LeaderboardDismissListener(emulationActivity, 0);
		saveStateGridDialog.dismissListener = dismissListener;
		// The dismiss listener is kept on the fragment and is also set on its Dialog when that
		// already exists, which is usually not yet the case before show.
		final Dialog dialog = saveStateGridDialog.getDialog();
		if (dialog != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		saveStateGridDialog.show(emulationActivity.getSupportFragmentManager(), "SaveStateGridFragment");
	}

	/**
	 * Does nothing without an emulation thread. Otherwise it reloads native game settings, rereads
	 * input settings while keeping the existing stores, and applies UI settings now or after the
	 * next surfaceChanged.
	 */
	public static void reloadSettings(EmulationActivity emulationActivity) {
		if (!NativeLibrary.hasEmulationThread()) {
			return;
		}

		NativeLibrary.reloadGameSettings();
		emulationActivity.loadInputSettings(false);

		if (NativeLibrary.hasValidRenderSurface()) {
			emulationActivity.applyAllSettings();
		} else {
			emulationActivity.pendingSurfaceSetup = true;
		}
	}

	/**
	 * Bit flags ORed together over all bindings in updateTouchscreenController; bit 1 requests the
	 * accelerometer and bit 2 pointer motion.
	 */
	static final int SOURCE_SENSOR = 1;
	static final int SOURCE_POINTER = 2;

	/**
	 * Classifies a binding by prefix: "Sensor/X" gives 1, "Pointer-0/X" gives 2, anything else
	 * gives 0. A null binding would throw.
	 */
	public static int bindingSourceFlag(String binding) {
		if (binding.startsWith("Sensor/")) {
			return SOURCE_SENSOR;
		} else if (binding.startsWith("Pointer-0/")) {
			return SOURCE_POINTER;
		} else {
			return 0;
		}
	}

	/**
	 * Set when settings must be applied but no valid render surface exists; surfaceChanged clears
	 * it and applies them.
	 */
	public boolean pendingSurfaceSetup = false;
	public EmulationSurfaceView surfaceView;
	public EmulationBinding binding;
	public InputDeviceWatcher inputDeviceListener;

	/**
	 * Null while no touch overlay is shown; updateTouchscreenController creates it, adds it to the
	 * root layout, and removes it again.
	 */
	public ControllerBindings touchscreenOverlay;
	/**
	 * Per-game INI store, looked up by the game's crc; null when there is no game info or when
	 * parsing failed.
	 */
	public IniPreferenceStore gameSettings;
	/**
	 * Store consulted first by every get*Setting method: either gameSettings itself or an input
	 * profile store. When it is null, lookups fall back to the default SharedPreferences.
	 */
	public IniPreferenceStore activeInputSettings;

	public MenuDialogFragment menuDialog;
	/**
	 * Captured in onCreate; onSensorChanged reads its rotation, and the accelerometer is
	 * registered only when it is non-null.
	 */
	public Display display;

	public String bootPath = null;
	public String saveStatePath = null;

	public SharedPreferences preferences;

	/**
	 * When true, updateTouchscreenController swaps the analog and digital layouts.
	 */
	public boolean digitalStickMode = false;

	/**
	 * Non-null exactly while this activity is registered as a sensor listener.
	 */
	public SensorManager sensorManager;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state means fragments saved by an earlier instance,
		// such as an open menu, are not restored.
		super.onCreate(null);

		// Native initialization comes first because every later step here calls into
		// NativeLibrary.
		NativeLibrary.initializeOnce(getApplicationContext(), true);

		bootPath = getIntent().getStringExtra("bootPath");
		saveStatePath = getIntent().getStringExtra("saveStatePath");

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		display = getWindowManager().getDefaultDisplay();

		View view = getLayoutInflater().inflate(R.layout.activity_emulation, null, false);
		FrameLayout rootLayout = (FrameLayout) view;
		// The surface view is required; without it the activity fails with the missing view's
		// resource name.
		EmulationSurfaceView contentView = ViewBinder.findChildViewById(view, R.id.fullscreen_content);
		if (contentView == null) {
			String resourceName = view.getResources().getResourceName(R.id.fullscreen_content);
			throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
		}
		binding = new EmulationBinding(rootLayout, rootLayout, contentView);
		setContentView(rootLayout);

		surfaceView = binding.surfaceView;
		// This activity receives the holder callbacks, so surfaceChanged and surfaceDestroyed pass
		// the surface to the native side.
		surfaceView.getHolder().addCallback(this);

		surfaceView.setFocusableInTouchMode(true);
		surfaceView.setFocusable(true);
		surfaceView.setFocusedByDefault(true);
		// Focusing the surface view directs key events to it.
		surfaceView.requestFocus();

		// The same three window settings are reapplied later by applyAllSettings whenever settings
		// change.
		applyOrientation();
		applyDisplayAlignment(getResources().getConfiguration().orientation);
		applyCutoutMode();

		// The input device watcher is registered once and unregistered in onDestroy.
		if (inputDeviceListener == null) {
			inputDeviceListener = new InputDeviceWatcher(this);
			final InputManager inputManager =
					(InputManager) getSystemService(Context.INPUT_SERVICE);
			if (inputManager != null) {
				inputManager.registerInputDeviceListener(inputDeviceListener, null);
			}
		}

		surfaceView.initialize();

		// When a thread already exists it is reused and no wait happens. wait() needs this
		// object's monitor, which the synchronized block supplies, and an interrupt simply ends
		// the wait.
		if (!NativeLibrary.hasEmulationThread()) {
			synchronized (this) {
				NativeLibrary.startEmulationThread(this, bootPath, saveStatePath);

				// Block until the emulation thread signals that it has started.
				try {
					wait();
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	@Override
	public final void onDestroy() {
		// The emulation thread is stopped before the sensor and input listeners are released and
		// the activity is torn down.
		NativeLibrary.stopEmulationThread(false);

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}

		if (inputDeviceListener != null) {
			final InputManager manager = (InputManager) this.getSystemService(Context.INPUT_SERVICE);
			if (manager != null) {
				manager.unregisterInputDeviceListener(inputDeviceListener);
			}
			inputDeviceListener = null;
		}

		super.onDestroy();
	}

	@Override
	public final void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// System bars are hidden again after creation and after every resume, because they are
		// restored at those points.
		hideSystemUi();
	}

	@Override
	public final void onPostResume() {
		super.onPostResume();
		hideSystemUi();
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Alignment depends on orientation and is recomputed here; orientation and cutout settings
		// are not affected by a configuration change.
		applyDisplayAlignment(newConfig.orientation);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without an emulation thread, every result goes to the default handling.
		if (!NativeLibrary.hasEmulationThread()) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode) {
			// Request 1 changes the disc to the returned document, 2 reloads patches on RESULT_OK,
			// and 3 reloads patches only if importing the returned file succeeds. Unknown codes
			// reach super.
			case 1:
				if (data != null && data.getData() != null) {
					NativeLibrary.changeDisc(data.getDataString());
				}
				return;

			case 2:
				if (resultCode == Activity.RESULT_OK) {
					NativeLibrary.reloadPatches();
				}
				return;

			case 3:
				if (data != null && data.getData() != null && NativeLibrary.importPatches(data.getData())) {
					NativeLibrary.reloadPatches();
				}
				return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onBackPressed() {
		// Back opens the pause menu instead of finishing the activity.
		showMenuDialog();
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (!NativeLibrary.hasEmulationThread()) {
			return;
		}

		final Surface surface = holder.getSurface();
		WindowManager manager = getWindowManager();
		// Falls back to the system service; a missing manager or display yields a refresh rate of
		// 0.
		if (manager == null) {
			manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		}
		final Display display = manager != null ? manager.getDefaultDisplay() : null;
		final float refreshRate = display != null ? display.getRefreshRate() : 0.f;

		NativeLibrary.changeSurface(surface, width, height, refreshRate);

		// The flag is cleared before settings are applied, so they are applied once per deferral.
		if (pendingSurfaceSetup) {
			pendingSurfaceSetup = false;
			NativeLibrary.applySettings();
			applyAllSettings();
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		if (NativeLibrary.hasEmulationThread()) {
			// The native side receives a null surface with zero size and refresh rate when the
			// surface goes away.
			NativeLibrary.changeSurface(null, 0, 0, 0.0f);
		}
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		// Only accelerometer events are forwarded; any other sensor is ignored.
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}

		// Rotate the sensor axes to match the current display rotation.
		float x = event.values[0];
		float y = event.values[1];
		// Example: at ROTATION_90 raw values (2, 5) become x = -5, y = 2. Values for ROTATION_0 or
		// any other rotation are used unchanged.
		switch (display.getRotation()) {
			case Surface.ROTATION_270:
				x = event.values[1];
				y = -event.values[0];
				break;

			case Surface.ROTATION_90:
				x = -event.values[1];
				y = event.values[0];
				break;

			case Surface.ROTATION_180:
				x = -event.values[0];
				y = -event.values[1];
				break;

			case Surface.ROTATION_0:
				break;
		}

		// Dividing by standard gravity expresses each axis in g, so a device lying flat reports
		// about 1.0 on z; x is also negated.
		NativeLibrary.handleAccelerometerUpdate(-x / SensorManager.GRAVITY_EARTH,
				y / SensorManager.GRAVITY_EARTH,
				event.values[2] / SensorManager.GRAVITY_EARTH);
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * Cutout modes exist only from API 28.
	 */
	public final void applyCutoutMode() {
		// If not supported, do nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return;
		}

		boolean expandToCutout = NativeLibrary.getBooleanSettingValue("UI", "ExpandToCutout", false);
		// Returns when the window already has the mode the setting asks for, so window attributes
		// are only rewritten on a change.
		if (expandToCutout == (getWindow().getAttributes().layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)) {
			return;
		}

		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.layoutInDisplayCutoutMode = expandToCutout ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
		getWindow().setAttributes(attrs);
	}

	public final void applyDisplayAlignment(int orientation) {
		// An explicit alignment setting wins; otherwise portrait aligns to the top and landscape to the center.
		int alignment = orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1;
		final String alignmentStr = NativeLibrary.getStringSettingValue("UI", "DisplayAlignment", "-1");
		if (TextUtils.equals(alignmentStr, "left_or_top")) {
			alignment = 0;
		} else if (TextUtils.equals(alignmentStr, "center")) {
			alignment = 1;
		} else if (TextUtils.equals(alignmentStr, "right_or_bottom")) {
			alignment = 2;
		}
		NativeLibrary.setDisplayAlignment(alignment);

		// Touch overlay follows the same alignment, make sure it updates.
		if (touchscreenOverlay != null) {
			touchscreenOverlay.updateDisplayAlignment();
		}
	}

	public final void applyOrientation() {
		// Any value other than the three names, including the default, requests an unspecified
		// orientation.
		String orientation = NativeLibrary.getStringSettingValue("UI", "EmulationActivityOrientation", "unspecified");
		if (orientation.equals("portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
		} else if (orientation.equals("landscape")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
		} else if (orientation.equals("sensor")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Reapplies window settings and rebuilds the touch overlay. Callers in this class invoke it
	 * only once a valid render surface exists.
	 */
	public final void applyAllSettings() {
		applyOrientation();
		applyDisplayAlignment(getResources().getConfiguration().orientation);
		applyCutoutMode();

		updateTouchscreenController();
	}

	/**
	 * The active input store wins when it has the key. Otherwise SharedPreferences is read as a
	 * boolean, which throws ClassCastException if the value was stored as another type; the value
	 * is then read as a string, where Boolean.valueOf treats anything other than "true", ignoring
	 * case, as false.
	 */
	public final boolean getBooleanSetting(String key, boolean defaultValue) {
		if (activeInputSettings != null && activeInputSettings.hasKey(key)) {
			return activeInputSettings.getBoolean(key, defaultValue);
		}

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			return preferences.getBoolean(key, defaultValue);
		} catch (Exception ignored) {
		}
		try {
			return Boolean.valueOf(preferences.getString(key, ""));
		} catch (Exception ignored) {
		}
		return defaultValue;
	}

	/**
	 * Fallback order: float, then int, then parsed string. For example, a stored int 3 gives 3.0,
	 * and a stored string "1.5" fails the first two reads and parses to 1.5.
	 */
	public final float getFloatSetting(String key, float defaultValue) {
		if (activeInputSettings != null && activeInputSettings.hasKey(key)) {
			return activeInputSettings.getFloat(key, defaultValue);
		}

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			return preferences.getFloat(key, defaultValue);
		} catch (Exception ignored) {
		}
		try {
			return preferences.getInt(key, 0);
		} catch (Exception ignored) {
		}
		try {
			return Float.valueOf(preferences.getString(key, ""));
		} catch (Exception ignored) {
		}
		return defaultValue;
	}

	/**
	 * A stored float 2.7 is truncated to 2; a string that does not parse throws
	 * NumberFormatException, which falls through to the default.
	 */
	public final int getIntSetting(String key, int defaultValue) {
		if (activeInputSettings != null && activeInputSettings.hasKey(key)) {
			return activeInputSettings.getInt(key, defaultValue);
		}

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			return preferences.getInt(key, defaultValue);
		} catch (Exception ignored) {
		}
		try {
			return (int) preferences.getFloat(key, 0.0f);
		} catch (Exception ignored) {
		}
		try {
			return Integer.valueOf(preferences.getString(key, ""));
		} catch (Exception ignored) {
		}
		return defaultValue;
	}

	/**
	 * Only a failure of the string read falls back to the default; a missing key already returns
	 * the default.
	 */
	public final String getStringSetting(String key, String defaultValue) {
		if (activeInputSettings != null && activeInputSettings.hasKey(key)) {
			return activeInputSettings.getString(key, defaultValue);
		}

		try {
			return PreferenceManager.getDefaultSharedPreferences(this).getString(key, defaultValue);
		} catch (Exception ignored) {
		}
		return defaultValue;
	}

	/**
	 * Scans every pad and hotkey binding for sensor and pointer sources, then chooses the overlay
	 * layout. It creates, updates or removes the overlay and registers or unregisters the
	 * accelerometer to match.
	 */
	public final void updateTouchscreenController() {
		int port = getIntSetting("TouchscreenController/PortIndex", 0);
		String padType = getStringSetting("TouchscreenController/View", "analog_stick");
		// The port index is 0-based while pad keys are 1-based, so port 0 reads "Pad1/Type".
		String controllerType = getStringSetting(FileHelper.format("Pad%d/Type", port + 1), "DualShock2");
		final boolean autoHideEnabled = getBooleanSetting("TouchscreenController/AutoHide", false);
		final boolean touchGlideEnabled = getBooleanSetting("TouchscreenController/TouchGliding", false);
		final boolean hapticEnabled = getBooleanSetting("TouchscreenController/HapticFeedback", false);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean[] mtapEnabled = ControllerSettingsFragment.readMultitapFlags(preferences, activeInputSettings);
		int sources = 0;
		for (int i = 1; i <= 8; ++i) {
			// Pads past the first two are only present when the matching multitap is enabled.
			final boolean multitap = (i - 1) >= 2;
			// Pads 3 to 5 check multitap flag 0 and pads 6 to 8 check flag 1; pads 1 and 2 are
			// always scanned.
			if (multitap && !mtapEnabled[(i - 1) > 4 ? 1 : ((i - 1) > 1 ? 0 : 1)]) {
				continue;
			}

			final String type;
			if (activeInputSettings != null) {
				type = ControllerSettingsFragment.readControllerType(activeInputSettings, i);
			} else {
				type = ControllerSettingsFragment.getControllerType(preferences, i);
			}
			// A pad with an empty controller type, or one for which the native side returns no
			// bindings, adds no sources.
			if (TextUtils.isEmpty(type)) {
				continue;
			}

			final InputBindingInfo[] bindInfos = NativeLibrary.getPadBinds(type, true);
			if (bindInfos == null) {
				continue;
			}

			for (InputBindingInfo bi : bindInfos) {
				// For pad 2 and a binding named X the key is "Pad2/X"; every string in its set is
				// classified and ORed into sources.
				final String key = FileHelper.format("Pad%d/%s", i, bi.getName());
				final Set<String> set;
				if (activeInputSettings != null) {
					set = activeInputSettings.getStringSet(key, null);
				} else {
					set = PreferenceHelpers.getStringSet(preferences, key);
				}
				if (set == null) {
					continue;
				}
				for (String binding : set) {
					sources |= bindingSourceFlag(binding);
				}
			}
		}

		// Hotkey bindings count too, so a single sensor-bound hotkey is enough to enable the
		// accelerometer.
		for (HotkeyInfo hotkeyInfo : NativeLibrary.getHotkeyInfoList()) {
			final String key = hotkeyInfo.getBindingConfigKey();
			final Set<String> set;
			if (activeInputSettings != null) {
				set = activeInputSettings.getStringSet(key, null);
			} else {
				set = PreferenceHelpers.getStringSet(preferences, key);
			}
			if (set == null) {
				continue;
			}
			for (String binding : set) {
				sources |= bindingSourceFlag(binding);
			}
		}

		boolean touchMotionEnabled = (sources & SOURCE_POINTER) != 0;
		// Pointer motion is enabled by any pointer binding or by the bind-to-right-stick setting.
		touchMotionEnabled = touchMotionEnabled || getBooleanSetting("TouchscreenController/BindToRightStick", false);

		// Digital stick mode swaps the analog and digital layouts.
		if (digitalStickMode) {
			if (padType.equals("analog_stick")) {
				padType = "digital";
			} else if (padType.equals("digital")) {
				padType = "analog_stick";
			}
		}

		int subtype = -1;
		// Checks USB ports 1 and 2. A guncon2 device switches the overlay to a lightgun layout on
		// that port; if both ports have one, the second overwrites the first.
		for (int usb = 0; usb < 2; ++usb) {
			final String usbType = getStringSetting(FileHelper.format("USB%d/Type", usb + 1), "None");
			if (!usbType.equals("guncon2")) {
				continue;
			}

			controllerType = usbType;
			port = usb;
			padType = "lightgun";
			touchMotionEnabled = true;

			// The notice is shown only when the current overlay is not already a lightgun, so
			// repeated calls stay quiet.
			if (touchscreenOverlay == null || !touchscreenOverlay.getViewType().equals("lightgun")) {
				Toast.makeText(this, getString(R.string.emulation_activity_overriding_touchscreen_layout, NativeLibrary.getUSBDeviceDisplayName(usbType), usb + 1), Toast.LENGTH_LONG).show();
			}

			// For port 1 the key is "USB1/guncon2_subtype"; a subtype of 0 or more selects
			// showWithSubtype below.
			subtype = getIntSetting(FileHelper.format("USB%d/%s_subtype", usb + 1, usbType), 0);
		}

		Log.i("EmulationActivity", "Controller type: " + controllerType);
		Log.i("EmulationActivity", "View type: " + padType);

		// With auto-hide on, an active touch state on the surface view hides the overlay by
		// forcing layout none.
		if (autoHideEnabled && surfaceView.touchActive) {
			padType = "none";
		}

		// A controller type of None or layout none removes the overlay; otherwise a single overlay
		// is created once and reconfigured on later calls.
		if (controllerType.equals("None") || padType.equals("none")) {
			if (touchscreenOverlay != null) {
				binding.rootLayout.removeView(touchscreenOverlay);
				touchscreenOverlay = null;
			}
		} else {
			if (touchscreenOverlay == null) {
				touchscreenOverlay = new ControllerBindings(this);
				binding.rootLayout.addView(touchscreenOverlay);
			}

			if (subtype < 0) {
				touchscreenOverlay.show(this, port, controllerType, padType, hapticEnabled, touchGlideEnabled, touchMotionEnabled);
			} else {
				touchscreenOverlay.showWithSubtype(this, port, controllerType, subtype, padType, hapticEnabled, touchGlideEnabled, touchMotionEnabled);
			}
		}

		final boolean accelerometerEnabled = (sources & SOURCE_SENSOR) != 0;

		Log.i("EmulationActivity", accelerometerEnabled ? "Accelerometer is enabled" : "Accelerometer is disabled");

		if (accelerometerEnabled) {
			// Registration happens only when not already registered and a display exists; without
			// an accelerometer the method returns with nothing registered.
			if (sensorManager == null) {
				final SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				if (sensorManager != null && display != null) {
					final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
					if (accelerometer == null) {
						return;
					}

					sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME, null);
					this.sensorManager = sensorManager;
				}
			}
		} else {
			if (sensorManager != null) {
				sensorManager.unregisterListener(this);
				sensorManager = null;
			}
		}
	}

	public final void hideSystemUi() {
		// Immersive sticky full screen with hidden navigation.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
	}

	/**
	 * The VM is unpaused only if it is paused; the system bars are hidden either way.
	 */
	public final void resumeEmulation() {
		hideSystemUi();
		if (NativeLibrary.isVMPaused()) {
			NativeLibrary.pauseVM(false);
		}
	}

	public final void showMenuDialog() {
		// The VM is paused before any menu appears and stays paused while an existing menu is
		// replaced, since it is dismissed with unpause false.
		if (!NativeLibrary.isVMPaused()) {
			NativeLibrary.pauseVM(true);
		}

		if (menuDialog != null) {
			menuDialog.dismissMenu(false);
		}

		menuDialog = new MenuDialogFragment(this);
		menuDialog.show(getSupportFragmentManager(), "MenuDialogFragment");
		// The dialog's view usually does not exist yet at this point, so this call may return
		// early; onViewCreated refreshes the header again.
		menuDialog.updateGameInfo();
	}

	/**
	 * reset drops both stores. Without game info, or when hasPnach is false, the method returns
	 * and leaves activeInputSettings as it was. A per-game file that fails to parse shows a notice
	 * and leaves gameSettings null; an existing store is reloaded from its file instead.
	 */
	public final void loadInputSettings(boolean reset) {
		if (reset) {
			gameSettings = null;
			activeInputSettings = null;
		}

		if (gameSettings == null) {
			final GameInfo gameInfo = NativeLibrary.getGameInfo();
			if (gameInfo == null || !gameInfo.hasPnach()) {
				return;
			}

			gameSettings = new IniPreferenceStore(NativeLibrary.getGameSettingsPath(gameInfo.crc));
			if (gameSettings.loadFailed) {
				Toast.makeText(this, "Failed to parse game settings, you may need to recreate them.", Toast.LENGTH_LONG).show();
				gameSettings = null;
				return;
			}
		} else {
			gameSettings.loadFromFile();
		}

		activeInputSettings = null;

		// The active store is the game settings themselves when the per-game controller flag is
		// set, else a named input profile, else null so that SharedPreferences is used.
		if (gameSettings.getBoolean("Pad/UseGameSettingsForController", false)) {
			activeInputSettings = gameSettings;
		} else {
			final String profileName = gameSettings.getString("Pad/InputProfileName", "");
			if (!TextUtils.isEmpty(profileName)) {
				activeInputSettings = new IniPreferenceStore(NativeLibrary.getInputProfilePath(profileName));
				// A profile that fails to parse is dropped, so lookups fall back to
				// SharedPreferences.
				if (activeInputSettings.loadFailed) {
					activeInputSettings = null;
				}
			}
		}
	}

	public final void showPatchesMenu() {
		AlertDialog.Builder menu = new AlertDialog.Builder(this);
		final boolean cheatsEnabled = preferences.getBoolean("EmuCore/EnableCheats", false);
		final String[] menuItems = getResources().getStringArray(R.array.emulation_patches_menu);
		// Entry 3 of the patches menu array is replaced with an enable or disable label matching
		// the current cheats preference, so the array needs at least four entries.
		menuItems[3] = getString(cheatsEnabled ? R.string.patches_menu_disable_patches : R.string.patches_menu_enable_patches);
		menu.setItems(menuItems, new PatchMenuClickListener(this, cheatsEnabled, 0));
		menu.setOnCancelListener(new EmulationCancelListener(this));
		menu.create().show();
	}
}
