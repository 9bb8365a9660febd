/*
 * Java-side bridge to the native library "emucore": it declares the native entry points for
 * settings, input, the game list, memory cards, save states, achievements and rendering, and it
 * holds the static state that its Java helpers read. That state is the data directory, the running
 * emulation thread, the emulation and main activities, and the current GameInfo. initializeOnce
 * must succeed first, because it sets the data directory that every path helper builds on.
 * startEmulationThread records the activity and thread, and stopEmulationThread stops the native
 * loop, joins the thread and clears that state again. Vibration requests go through one
 * single-thread executor and use precomputed one-second effects for each intensity. Patch, BIOS
 * and sound helpers do file and media I/O and report failures through toasts or dialogs.
 */
package xyz.calvevia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import cache.DrawableLruCache;
import app.ui.listeners.EmulationThread;
import app.ui.listeners.GameInfo;
import app.ui.listeners.LocaleAwareActivity;

import xyz.calvevia.cturnip.R;

public class NativeLibrary {
    private static final String TAG = "NativeLibrary";

    /**
     * Null until initializeOnce runs; before that, every Paths.get(mDataDirectory, ...) helper
     * throws NullPointerException.
     */
    private static String mDataDirectory = null;
    /**
     * Shared by loadDrawableFromPackage and keyed by asset path, so each asset is decoded at most
     * once while it stays cached.
     */
    private static DrawableLruCache<String, Drawable> mDrawableCache = new DrawableLruCache<>(128);
    /**
     * Set by startEmulationThread and cleared by clearState; hasEmulationThread and the pause
     * menu, sound and game-change helpers check it.
     */
    private static EmulationThread mEmulationThread = null;
    /**
     * Preferred over mMainActivity by getContext and reportErrorAsync; clearState resets it when
     * emulation stops.
     */
    private static EmulationActivity mEmulationActivity = null;
    private static MainActivity mMainActivity = null;
    /**
     * Set only after native initialize succeeds, so a failed initialization is tried again on the
     * next initializeOnce call.
     */
    private static boolean mInitialized = false;
    /**
     * Replaced by onGameChanged only when the path or CRC differs; the patch helpers read it to
     * find the pnach file.
     */
    private static GameInfo mGameInfo = null;

    public static final int PAD_VIBRATION_CAPABILITIES_NO_VIBRATION = 0;
    public static final int PAD_VIBRATION_CAPABILITIES_LARGE_SMALL_MOTORS = 1;
    public static final int PAD_VIBRATION_CAPABILITIES_SINGLE_MOTOR = 2;

    public static final int DISPLAY_ALIGNMENT_TOP_OR_LEFT = 0;
    public static final int DISPLAY_ALIGNMENT_CENTER = 1;
    public static final int DISPLAY_ALIGNMENT_RIGHT_OR_BOTTOM = 2;

    public static final int LIMITER_MODE_NOMINAL = 0;
    public static final int LIMITER_MODE_TURBO = 1;
    public static final int LIMITER_MODE_SLOWMO = 2;
    public static final int LIMITER_MODE_UNLIMITED = 3;

    /**
     * Passed as an array to setInputDevices; vibratorManager is typed Object and is cast to
     * VibratorManager only in vibrateManagedVibrators, which is reached only on Android 12 and
     * later.
     */
    public static class InputDeviceInfo {
        public String descriptor;
        public Object vibratorManager;
        public Vibrator[] vibrators;
    }

    /**
     * Created lazily; being single-threaded, it runs vibrate and cancel requests one at a time in
     * submission order.
     */
    private static ExecutorService mVibrationExecutor = null;
    private static final int MAX_VIBRATION_INTENSITY = 255;
    private static VibrationEffect[] mVibrationIntensityEffects = null;

    /**
     * Creates the executor on first use and reuses it afterwards; no shown code shuts it down.
     */
    private static ExecutorService getVibrationExecutor() {
        if (mVibrationExecutor == null) {
            mVibrationExecutor = Executors.newSingleThreadExecutor();
        }

        return mVibrationExecutor;
    }

    static {
        // Runs when the class is first initialized, so the native library is loaded before any
        // native method here can be called.
        System.loadLibrary("emucore");

        // Entry k holds a 1000 ms one-shot at amplitude k + 1, which covers the amplitudes 1 to
        // 255 accepted by VibrationEffect; intensity 200, for example, uses entry 199 with
        // amplitude 200.
        mVibrationIntensityEffects = new VibrationEffect[MAX_VIBRATION_INTENSITY];
        for (int i = 0; i < MAX_VIBRATION_INTENSITY; i++)
            mVibrationIntensityEffects[i] = VibrationEffect.createOneShot(1000, i + 1);
    }

    public static native void handlePointerEvent(int action, float x, float y);

    public static native void toggleSoftwareRenderer();
    public static native void toggleLimiterMode(int mode);

    public static native String getBIOSDescription(String path);
    public static native boolean isBIOSAvailable();

    public static native void applySettings();
    public static native void reloadGameSettings();

    public static String getDataDirectory() {
        return mDataDirectory;
    }

    public static String getCoversDirectory() {
        return Paths.get(mDataDirectory, "covers").toAbsolutePath().toString();
    }

    public static Path getSaveStateDirectory() {
        return Paths.get(mDataDirectory, "sstates");
    }

    /**
     * Sizes the buffer from available() and reads once; if that read returns fewer bytes than the
     * size, or any I/O error occurs, the result is null.
     */
    public static byte[] readPackageFile(Context context, String path) {
        try (InputStream is = context.getAssets().open(path, AssetManager.ACCESS_STREAMING)) {
            final int size = is.available();
            final byte[] buffer = new byte[size];
            if (is.read(buffer) != size) {
                return null;
            }
            return buffer;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Decodes the asset as UTF-8 in chunks of 1024 chars until read returns -1; an IOException
     * yields null rather than partial text.
     */
    public static String readPackageFileToString(Context context, String path) {
        try (InputStream is = context.getAssets().open(path, AssetManager.ACCESS_STREAMING)) {
            final char[] buffer = new char[1024];
            StringBuilder sb = new StringBuilder();
            InputStreamReader sr = new InputStreamReader(is, "UTF-8");
            int length;
            while ((length = sr.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, length);
            }
            return sb.toString();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns null when neither activity is registered, and the no-Context overloads below then
     * pass that null on.
     */
    public static synchronized Context getContext() {
        return mEmulationActivity != null ? mEmulationActivity : mMainActivity;
    }

    public static byte[] readPackageFile(String path) {
        return readPackageFile(getContext(), path);
    }

    public static String readPackageFileToString(String path) {
        return readPackageFileToString(getContext(), path);
    }

    /**
     * Drawables are looked up in the cache first; only a cache miss opens and decodes the asset.
     */
    public static Drawable loadDrawableFromPackage(Context context, String path) {
        Drawable drawable = mDrawableCache.get(path);
        if (drawable != null)
            return drawable;

        try (InputStream is = context.getAssets().open(path)) {
            drawable = Drawable.createFromResourceStream(context.getResources(), new TypedValue(),
                    is, null);
        } catch (Exception ex) {
            // A failed decode returns null and stores nothing, so the next call tries the asset
            // again.
            ex.printStackTrace();
            return null;
        }

        // When put returns an earlier drawable for this path, that one is stored again and
        // returned in place of the new decode.
        Drawable oldDrawable = mDrawableCache.put(path, drawable);
        if (oldDrawable == null) {
            return drawable;
        }

        mDrawableCache.put(path, oldDrawable);
        return oldDrawable;
    }

    /**
     * Clears the field only when it still holds this same instance, so releasing an older activity
     * cannot wipe a newer one.
     */
    public static synchronized void clearMainActivity(MainActivity activity) {
        if (mMainActivity == activity) {
            mMainActivity = null;
        }
    }

    public static native void setDefaultPadSettings();

    public static native void setDefaultSettings(boolean isInBatchImport);
    public static native boolean setDefaultSettingsForGame(String serial, boolean isInBatchImport);

    public static native SettingInfo[] getUSBDeviceSettings(String driver, int subtype);
    public static native String[] getUSBDeviceSubtypes(String driver);
    public static native InputBindingInfo[] getUSBDeviceBinds(String deviceName, int subtype, boolean ffb);
    public static native void setUSBDeviceBind(int binding, int pressed, float value);

    public static native InputBindingInfo[] getPadBinds(String subtype, boolean ffb);
    public static native void setPadValue(int bindIndex, int pressed, float value);

    public static native void setPadMacroState(int macroIndex, int bindIndex, boolean pressed);

    public static native String[] getUSBDeviceNames(boolean displayNames);
    public static native String getUSBDeviceDisplayName(String deviceName);

    public static native SettingInfo[] getPadSettings(String subtype);

    public static native HotkeyInfo[] getHotkeyInfoList();

    public static native String getStringSettingValue(String section, String key, String defaultValue);

    public static native int getIntSettingValue(String section, String key, int defaultValue);

    public static native float getFloatSettingValue(String section, String key, float defaultValue);

    public static native boolean getBooleanSettingValue(String section, String key, boolean defaultValue);

    public static native int getPadVibrationCapabilities(String subtype);

    public static native void stopVMThreadLoop(boolean save);

    public static native boolean isVMPaused();

    public static native void pauseVM(boolean paused);

    public static native void setDisplayAlignment(int alignment);

    public static native Bitmap readSaveStateScreenshot(String path);

    // Managed game list functions
    public static native void refreshGameList(boolean invalidateCache, boolean invalidateCovers, AndroidProgressCallback cb);

    public static native GameListEntry getGameListEntry(String path);

    public static native GameListEntry[] getGameListEntries();

    // Memory card stuff
    public static native MemoryCardInfo[] getAvailableMemoryCards(boolean isShared);
    public static native MemoryCardInfo getMemoryCardInfo(String path);
    public static native boolean createMemoryCard(String name, int type, int sizeType);

    public static native void saveSingleFrameGSDump();

    /**
     * The format pattern puts span on its own "//" comment line above snippet; the result is
     * appended to the current game's pnach file.
     */
    public static boolean addPatch(String span, String snippet) {
        return appendPatches(FileHelper.format("// %s\n%s\n", span, snippet));
    }

    /**
     * The target file comes from the current GameInfo, so with no game running it returns false
     * before touching the disk.
     */
    public static boolean appendPatches(String value) {
        GameInfo gameInfo = getGameInfo();
        Path path = (gameInfo != null) ? gameInfo.getPnachPath() : null;
        if (path == null)
            return false;

        String existing = null;
        try {
            // An empty file counts as having no existing text, and a missing or unreadable file is
            // handled the same way.
            byte[] existingBytes = Files.readAllBytes(path);
            if (existingBytes.length > 0)
                existing = new String(existingBytes, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Missing or unreadable file: only the new patches are written.
        }

        // The old text is given a trailing newline before the new text is appended, and the new
        // text gets one too; for example existing "a" plus value "b" becomes "a\nb\n". With no
        // existing text, value is written unchanged.
        if (existing != null) {
            try {
                if (!existing.endsWith("\n"))
                    existing = existing + "\n";
                if (!value.endsWith("\n"))
                    value = existing + value + "\n";
                else
                    value = existing + value;
            } catch (Exception ex) {
                value = existing;
            }
        }

        try {
            // Files.write replaces the file with the combined text; on failure a toast is shown
            // through getContext.
            Files.write(path, value.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception ex) {
            Toast.makeText(getContext(), "Failed to save new patch data.", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Returns false when there is no current game, no file exists, or File.delete fails.
     */
    public static boolean deletePatches() {
        GameInfo gameInfo = getGameInfo();
        Path path = (gameInfo != null) ? gameInfo.getPnachPath() : null;
        if (path == null)
            return false;

        File file = new File(path.toString());
        if (!file.exists())
            return false;

        return file.delete();
    }

    public static native String getPathForSerialAndCRC(String serial, int crc);

    public static native void reloadPatches();

    public static native String lookupGameNameBySerial(String serial);

    /**
     * A failed read is reported by toast; otherwise the text goes through appendPatches, so an
     * import also needs a current game.
     */
    public static boolean importPatches(Uri uri) {
        String fileData = FileHelper.readStringFromUri(getContext(), uri, 1048576);
        if (fileData == null) {
            Toast.makeText(getContext(), "Failed to read patch data for import.", Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        if (!appendPatches(fileData))
            return false;
        return true;
    }

    /**
     * Copies the stream into memory in 524288-byte chunks and rejects images larger than 8388608
     * bytes, then stores the data under a name derived from its CRC32.
     */
    public static boolean importBIOS(Context context, Uri uri) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            try {
                byte[] buffer = new byte[524288];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    data.write(buffer, 0, length);
                    // Checked after each chunk, so an image of exactly 8388608 bytes is still
                    // accepted.
                    if (data.size() > 8388608)
                        throw new IOException("BIOS image too large");
                }
            } catch (IOException ex) {
                // The size check separates the too-large message from other read errors, since
                // both arrive here as IOException.
                new AlertDialog.Builder(context)
                        .setMessage(data.size() > 8388608 ? context.getString(R.string.main_activity_bios_image_too_large) : "Failed to read BIOS image: " + ex.getMessage())
                        .setPositiveButton("OK", NativeLibrary::ignoreDialogCancelled)
                        .create()
                        .show();
                return false;
            }
        } catch (Exception ex) {
            // Catches failures outside the read loop, such as the stream failing to open or any
            // non-IO exception.
            Toast.makeText(context, "Failed to open BIOS image", Toast.LENGTH_LONG).show();
            return false;
        }

        byte[] bytes = data.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // Files are named by CRC32 using the %08X pattern, so identical images map to the same
        // name and a second import of one is refused below.
        String fileName = FileHelper.format("%08X.bin", crc.getValue());
        File file = new File(Paths.get(getDataDirectory(), "bios", fileName).toString());
        if (file.exists()) {
            Toast.makeText(context, R.string.main_activity_invalid_error, Toast.LENGTH_LONG).show();
            return false;
        }

        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(bytes);
        } catch (IOException ex) {
            new AlertDialog.Builder(context)
                    .setMessage("Failed to write BIOS image: " + ex.getMessage())
                    .setPositiveButton("OK", NativeLibrary::ignoreDialogDismissed)
                    .create()
                    .show();
            return false;
        }

        Toast.makeText(context, FileHelper.format("%s imported", fileName), Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * The CRC goes into the file name through the %08X pattern under the cheats directory.
     */
    public static Path getPnachPath(int crc) {
        return Paths.get(mDataDirectory, "cheats",
                FileHelper.format("%08X.pnach", crc)).toAbsolutePath();
    }

    public static String getGameSettingsPath(int crc) {
        return Paths.get(mDataDirectory, "gamesettings", FileHelper.format("%08X.ini", crc)).toAbsolutePath().toString();
    }

    /**
     * Files ending in ".ini" are listed without that suffix, so "Pad1.ini" gives "Pad1"; the
     * length check skips a file named just ".ini".
     */
    public static List<String> getInputProfileNames() {
        List<String> list = new ArrayList<>();
        try {
            String[] files = new File(Paths.get(mDataDirectory, "inputprofiles").toString()).list();
            for (String s : files) {
                if(s.length()>4 && s.substring(s.length()-4).equals(".ini"))
                    list.add(s.substring(0,s.length()-4));

            }
        } catch (Exception ex) {
            // No profile directory yet: report no profiles.
        }
        return list;
    }

    public static native void downloadCovers(String[] games, AndroidProgressCallback cb);

    /**
     * Slot -1 selects the ".resume.p2s" name; any other slot is written into the name with %02d,
     * alongside serial and CRC.
     */
    public static Path getSaveStatePath(String serial, int crc, int slot) {
        if (slot == -1)
            return Paths.get(mDataDirectory, "sstates",
                    FileHelper.format("%s (%08X).resume.p2s", serial, crc)).toAbsolutePath();
        return Paths.get(mDataDirectory, "sstates",
                FileHelper.format("%s (%08X).%02d.p2s", serial, crc, slot)).toAbsolutePath();
    }

    public static String getMemoryCardPath(String name) {
        return Paths.get(mDataDirectory, "memcards", name).toAbsolutePath().toString();
    }

    public static String getInputProfilePath(String name) {
        return Paths.get(mDataDirectory, "inputprofiles", FileHelper.format("%s.ini", name)).toAbsolutePath().toString();
    }

    /**
     * Reads the Pad/InputProfileName setting and uses an empty string as its default.
     */
    public static String getInputProfileName() {
        return NativeLibrary.getStringSettingValue("Pad","InputProfileName","");
    }

    // Input
    public static native void setInputDevices(InputDeviceInfo[] devices);

    public static native boolean hasAnyBindingsForControllerButton(int button, int keyCode);

    public static native void handleControllerButtonEvent(int button, int keyCode, boolean pressed);

    public static native void handleControllerAxisEvent(int stick, int axis, float value);

    public static native void handleAccelerometerUpdate(float x, float y, float z);

    /**
     * Intensities 1 to 255 index the precomputed effects; anything else, including 0 or a negative
     * value, cancels. Both kinds of request are queued so they run in order.
     */
    public static synchronized void setVibratorIntensity(Vibrator vibrator, int intensity) {
        if (intensity > 0 && intensity <= MAX_VIBRATION_INTENSITY) {
            getVibrationExecutor().submit(() -> vibrateOnce(vibrator, intensity));
        } else {
            getVibrationExecutor().submit(() -> cancelSingleVibrator(vibrator));
        }
    }

    /**
     * Below Android 12 this falls back to separate per-vibrator requests and skips null vibrators;
     * otherwise one combined request is queued.
     */
    public static synchronized void setManagedVibratorIntensity(Object vibratorManager, Vibrator vibratorA,
            int intensityA, Vibrator vibratorB, int intensityB) {
        // VibratorManager is only available from Android 12 onwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (vibratorA != null) {
                setVibratorIntensity(vibratorA, intensityA);
            }
            if (vibratorB != null) {
                setVibratorIntensity(vibratorB, intensityB);
            }
            return;
        }

        getVibrationExecutor().submit(() -> vibrateManagedVibrators(intensityA, intensityB, vibratorA, vibratorB,
                vibratorManager));
    }

    /**
     * Runs on the executor thread; intensities must lie in 0 to 255 because they index the effect
     * table after subtracting one.
     */
    private static void vibrateManagedVibrators(int intensityA, int intensityB, Vibrator vibratorA,
            Vibrator vibratorB, Object vibratorManager) {
        // When both intensities are zero, a cancel task is queued on the same executor and runs
        // after this task returns.
        if (intensityA == 0 && intensityB == 0) {
            getVibrationExecutor().submit(() -> cancelBothVibrators(vibratorA, vibratorB));
            return;
        }

        // A vibrator with intensity 0 is cancelled on its own while the other still joins the
        // parallel combination; null vibrators are skipped.
        CombinedVibration.ParallelCombination combination = CombinedVibration.startParallel();
        if (vibratorA != null) {
            if (intensityA > 0) {
                combination.addVibrator(vibratorA.getId(), mVibrationIntensityEffects[intensityA - 1]);
            } else {
                vibratorA.cancel();
            }
        }
        if (vibratorB != null) {
            if (intensityB > 0) {
                combination.addVibrator(vibratorB.getId(), mVibrationIntensityEffects[intensityB - 1]);
            } else {
                vibratorB.cancel();
            }
        }
        ((VibratorManager) vibratorManager).vibrate(combination.combine());
    }

    /**
     * Unlike setVibratorIntensity, this wrapper and vibrateAtIntensity run on the calling thread,
     * not on the executor.
     */
    public static void cancelVibrator(Vibrator vibrator) {
        cancelSingleVibrator(vibrator);
    }

    public static void vibrateAtIntensity(Vibrator vibrator, int intensity) {
        vibrateOnce(vibrator, intensity);
    }

    private static void cancelSingleVibrator(Vibrator vibrator) {
        vibrator.cancel();
    }

    /**
     * Intensity must be 1 to 255: intensity 1 uses entry 0 with amplitude 1, and 0 would index -1.
     */
    private static void vibrateOnce(Vibrator vibrator, int intensity) {
        vibrator.vibrate(mVibrationIntensityEffects[intensity - 1]);
    }

    private static void cancelBothVibrators(Vibrator vibratorA, Vibrator vibratorB) {
        if (vibratorA != null) {
            vibratorA.cancel();
        }

        if (vibratorB != null) {
            vibratorB.cancel();
        }
    }

    /**
     * No-op button handlers; AlertDialog closes itself when a button is pressed, so nothing more
     * is needed.
     */
    private static void ignoreDialogCancelled(DialogInterface dialogInterface, int id) {}

    private static void ignoreDialogDismissed(DialogInterface dialogInterface, int id) {}

    public static void dismissBiosTooLargeDialog(DialogInterface dialogInterface, int id) {
        ignoreDialogCancelled(dialogInterface, id);
    }

    public static void dismissBiosWriteErrorDialog(DialogInterface dialogInterface, int id) {
        ignoreDialogDismissed(dialogInterface, id);
    }

    public static void cancelVibrators(Vibrator vibratorA, Vibrator vibratorB) {
        cancelBothVibrators(vibratorA,vibratorB);
    }

    /**
     * Uses Toast.LENGTH_LONG; the callers post it to the UI thread through runOnUiThread.
     */
    private static void showErrorToast(LocaleAwareActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static void showToast(LocaleAwareActivity activity, String message) {
        showErrorToast(activity, message);
    }

    /**
     * The VM thread itself.
     */
    public static native void runVMThread(Context context, String filename, String savestate);

    /**
     * Returns early when path and CRC both match the current game, so repeated reports of the same
     * game keep the existing GameInfo.
     */
    private static synchronized void onGameChanged(String path, String serial, String title, int crc) {
        // Only path and CRC are compared; a change of serial or title alone keeps the old GameInfo.
        if (mGameInfo != null && Objects.equals(path, mGameInfo.path) && mGameInfo.crc == crc) {
            return;
        }

        String coverPath = null;
        // The path is the game list key to find the cover path; a null path means no cover.
        if (path != null) {
            // The cover path is looked up in the game list by path; a missing entry leaves
            // coverPath null.
            GameListEntry gameListEntry = getGameListEntry(path);
            if (gameListEntry != null)
                coverPath = gameListEntry.getCoverPath();
        }
        mGameInfo = new GameInfo(path, serial, title, crc, coverPath);

        // The settings reload is posted to the UI thread and only happens while an emulation
        // thread and activity exist.
        if (hasEmulationThread() && mEmulationActivity != null) {
            mEmulationActivity.runOnUiThread(NativeLibrary::reloadSettingsAfterGameChange);
        }
    }

    /**
     * Runs the reload directly on the calling thread, unlike onGameChanged, which posts it.
     */
    public static void notifyGameChanged() {
        reloadSettingsAfterGameChange();
    }

    private static void reloadSettingsAfterGameChange() {
        if (!hasEmulationThread() || mEmulationActivity == null) {
            return;
        }

        // Input settings are reloaded before all settings are applied.
        mEmulationActivity.loadInputSettings(true);
        mEmulationActivity.applyAllSettings();
    }

    public static synchronized boolean hasEmulationThread() {
        return (mEmulationThread != null);
    }

    /**
     * Checks state twice, once before posting and again inside the runnable, because clearState
     * may run between posting and execution.
     */
    private static synchronized void showPauseMenu() {
        if (!hasEmulationThread())
            return;

        Activity emuActivity = mEmulationActivity;
        if (emuActivity == null)
            return;

        emuActivity.runOnUiThread(() -> {
            if (!hasEmulationThread())
                return;

            EmulationActivity activity = mEmulationActivity;
            if (activity == null)
                return;

            activity.showMenuDialog();
        });
    }

    public static synchronized void closePauseMenu() {
        if (!hasEmulationThread())
            return;

        Activity emuActivity = mEmulationActivity;
        if (emuActivity == null)
            return;

        // Posts to the UI thread, which rechecks the thread and activity before dismissing.
        emuActivity.runOnUiThread(NativeLibrary::dismissMenuDialog);
    }

    /**
     * Runs on the calling thread without the synchronized lock that closePauseMenu takes.
     */
    public static void runClosePauseMenu() {
        dismissMenuDialog();
    }

    public static void onVMStarted() {}

    /**
     * notify() requires holding the activity's monitor, hence the synchronized block; only a
     * thread waiting on that activity object is woken.
     */
    public static void onVMStarting() {
        EmulationActivity activity = mEmulationActivity;
        if (activity != null) {
            // Wakes up the activity waiting for the VM to start.
            synchronized (activity) {
                activity.notify();
            }
        }
    }

    private static void dismissMenuDialog() {
        if (!hasEmulationThread()) {
            return;
        }

        EmulationActivity activity = mEmulationActivity;
        if (activity == null) {
            return;
        }
        // The menu dialog may not exist yet, so it is dismissed only when present.
        if (activity.menuDialog != null) {
            activity.menuDialog.dismissMenu(true);
        }
    }

    public static synchronized EmulationActivity getEmulationActivity() {
        return mEmulationActivity;
    }

    public static synchronized GameInfo getGameInfo() {
        return mGameInfo;
    }

    public static synchronized void setMainActivity(MainActivity activity) {
        mMainActivity = activity;
    }

    /**
     * Returns true at once after a successful earlier run; otherwise it derives the data, cache
     * and device strings, runs native initialize, and marks success only if that works.
     */
    public static boolean initializeOnce(Context context, boolean scanGameList) {
        if (mInitialized)
            return true;

        File externalFilesDir = context.getExternalFilesDir(null);
        // Prefers the app's external files directory and falls back to the internal data directory
        // when that is unavailable.
        File dataDir = (externalFilesDir != null ? externalFilesDir : context.getDataDir());
        mDataDirectory = dataDir.getAbsolutePath();

        // Device name is the manufacturer and device strings joined by a space.
        final String deviceName = FileHelper.format("%s %s",
                Build.MANUFACTURER, Build.DEVICE);

        final String cacheDir = context.getCacheDir().getAbsolutePath();

        if (!initialize(context, mDataDirectory, cacheDir, deviceName))
            return false;

        if (scanGameList) {
            // The scan runs synchronously with no progress callback and uses the cache as it is.
            refreshGameList(false, false, null);
        }

        mInitialized = true;
        return true;
    }

    private static native boolean initialize(Context context, String userPath, String cachePath, String deviceModel);

    /**
     * Only plays while an emulation activity exists; any failure is swallowed, so a sound either
     * plays or silently does not.
     */
    private static void playSoundFromUri(String soundUri) {
        Context context = mEmulationActivity;
        if (context == null)
            return;

        try {
            AssetFileDescriptor afd;
            final String prefix = "file:///android_asset/";
            if (soundUri.startsWith(prefix)) {
                final String subpath = soundUri.substring(prefix.length());
                afd = context.getAssets().openFd(subpath);
            } else {
                Uri uri = Uri.parse(soundUri);
                afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            }
            if (afd == null)
                return;

            MediaPlayer player = new MediaPlayer();

            // The descriptor is closed in finally once the player has it; a player that fails to
            // prepare is released at once.
            try {
                player.setDataSource(afd);
                player.prepare();
            } catch (Exception ex) {
                player.release();
                return;
            } finally {
                afd.close();
            }

            // A started player releases itself when playback completes, since no shown reference
            // to it is kept.
            player.setOnCompletionListener((MediaPlayer mediaPlayer) -> {
                mediaPlayer.release();
            });

            player.start();
        } catch (Exception ex) {
            // Sound playback is best effort.
        }
    }

    /**
     * Plays on the calling thread, unlike playSoundAsync.
     */
    public static void playSound(String soundUri) {
        playSoundFromUri(soundUri);
    }

    /**
     * Returns false without an emulation activity; otherwise it posts playback and returns true
     * before the sound is even opened.
     */
    public static synchronized boolean playSoundAsync(String soundUri) {
        Activity activity = mEmulationActivity;
        if (activity == null)
            return false;

        activity.runOnUiThread(() -> playSoundFromUri(soundUri));
        return true;
    }

    /**
     * Clears the running flag under the thread's monitor, stops the native loop, waits in join for
     * the thread to end, then clears the shared state.
     */
    public static void stopEmulationThread(boolean save) {
        final EmulationThread emuThread = mEmulationThread;
        if (emuThread == null)
            return;

        synchronized (emuThread) {
            emuThread.running = false;
        }

        stopVMThreadLoop(save);

        try {
            emuThread.join();
        } catch (InterruptedException ex) {
            Log.i("EmulationThread", "join() interrupted: " + ex.getMessage());
        }

        clearState();
    }

    /**
     * Leaves mMainActivity in place, so getContext falls back to the main activity after emulation
     * ends.
     */
    private static synchronized void clearState() {
        mEmulationThread = null;
        mEmulationActivity = null;
        mGameInfo = null;
    }

    public static synchronized void startEmulationThread(
            EmulationActivity activity, String filename, String savestate) {
        // Put emulation core activity in place.
        mEmulationActivity = activity;

        Log.i("EmulationThread", FileHelper.format("Starting emulation thread (%s)...", filename));
        EmulationThread emuThread = new EmulationThread(activity, filename, savestate);
        emuThread.start();
        // The thread is recorded only after start returns; hasEmulationThread is false until then.
        mEmulationThread = emuThread;
    }

    public static native void resetVM();

    public static native void changeDisc(String value);
    public static native void saveStateSlot(int value);
    public static native void waitForSaveStateFlush();
    public static native void loadStateSlot(int value);

    public static native boolean hasValidRenderSurface();
    public static native boolean isCheevosActive();
    public static native boolean isCheevosChallengeModeActive();

    public static native int getLeaderboardCount();
    public static native Leaderboard.Entry[] getLeaderboardEntryList(int leaderboardId);
    public static native Leaderboard[] getLeaderboardList();

    public static native String getCheevoGameIconPath();

    public static native String getCheevoGameTitle();

    public static native String getCheevoBadgeURL(int badgeId);

    public static native int getUnlockedCheevoCount();

    public static native Achievement[] getCheevoList();

    public static native boolean cheevosLogin(String username, String password);

    public static native void cheevosLogout();

    public static native String getFullScmVersion();

    public static native String getScmVersion();

    public static native String getDriverInfo();

    public static native long getCurrentSessionTime();

    public static native int getCheevoCount();
    public static native int getCheevoPointsForGame();
    public static native int getCheevoMaximumPointsForGame();
    public static native void changeSurface(Surface surface, int width, int height, float refreshRate);

    // OSD message support stuff
    public static native void addOSDMessage(String message, float duration);

    public static native void addKeyedOSDMessage(String key, String message, float duration);

    /**
     * Picks the emulation activity, else the main activity, and shows the message as a long toast
     * on that activity's UI thread.
     */
    public static synchronized void reportErrorAsync(String title, String text) {
        Activity activity = mEmulationActivity;
        if (activity == null) {
            activity = mMainActivity;
        }
        if (activity == null) {
            return;
        }

        // The detail text is shown when present, else the title.
        final String message = (text != null) ? text : title;
        if (message == null) {
            return;
        }

        final Activity toastActivity = activity;
        activity.runOnUiThread(() -> showErrorToast((LocaleAwareActivity) toastActivity, message));
    }

}
