// Stands in for the native emulator core (libemucore), which is not part of the project: a
// Robolectric shadow answering NativeLibrary's native methods in Java. It does for real what the
// screens need from the user's input (folders, settings, BIOS files, the game list, covers, memory
// cards, save states, patches, input tables) and runs a plain VM loop that counts frames; it
// emulates and renders nothing, and the achievements server refuses every sign-in.
package xyz.calvevia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Surface;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.ui.listeners.IniPreferenceStore;
import xyz.calvevia.cturnip.R;

@Implements(value = NativeLibrary.class, isInAndroidSdk = false)
public class ShadowNativeLibrary {
  static final String[] DISC = {"iso", "bin", "chd", "cso", "gz", "img", "mdf"};

  // Controllers: type, then "Name" or "Name=Display Name" for each input.
  static final String DPAD = "Up=D-Pad Up,Right=D-Pad Right,Down=D-Pad Down,Left=D-Pad Left,", FACE = "Triangle,Circle,Cross,Square,Select,Start,L1,L2,R1,R2,";
  static final String[][] PADS = {
      {"DualShock2", DPAD + FACE + "L3,R3,LUp=Left Stick Up,LRight=Left Stick Right,LDown=Left Stick Down,LLeft=Left Stick Left,RUp=Right Stick Up,RRight=Right Stick Right,RDown=Right Stick Down,RLeft=Right Stick Left,Analog=Analog Toggle,Pressure=Pressure Modifier"},
      {"Guitar", "Up=Strum Up,Down=Strum Down,Select,Start,Green=Green Fret,Red=Red Fret,Yellow=Yellow Fret,Blue=Blue Fret,Orange=Orange Fret,Whammy=Whammy Bar,Tilt=Tilt Up"},
      {"Jogcon", DPAD + FACE + "DialLeft=Dial Left,DialRight=Dial Right"},
      {"Negcon", DPAD + "A,B,I,II,L,R,Start,SteeringLeft=Steering Left,SteeringRight=Steering Right"},
      {"Popn", "Select,Start,YellowL=Yellow (Left),YellowR=Yellow (Right),BlueL=Blue (Left),BlueR=Blue (Right),WhiteL=White (Left),WhiteR=White (Right),GreenL=Green (Left),GreenR=Green (Right),Red"}};
  // USB devices: internal name, display name, subtypes ("" for none), inputs.
  static final String[][] USB = {
      {"None", "None", "", ""},
      {"Pad", "Wheel Device", "Driving Force,Driving Force Pro,GT Force", "SteeringLeft=Steering Left,SteeringRight=Steering Right,Throttle,Brake,DPadUp=D-Pad Up,DPadDown=D-Pad Down,DPadLeft=D-Pad Left,DPadRight=D-Pad Right,Cross,Square,Circle,Triangle,L1,R1,L2,R2,Select,Start"},
      {"guncon2", "GunCon 2", "", "Up=D-Pad Up,Down=D-Pad Down,Left=D-Pad Left,Right=D-Pad Right,Trigger,ShootOffscreen=Shoot Offscreen,Recalibrate,A,B,C,Select,Start"},
      {"hidmouse", "HID Mouse", "", "LeftButton=Left Button,RightButton=Right Button,MiddleButton=Middle Button"}};
  static final String[][] HOTKEYS = {
      {"System", "OpenPauseMenu", "Open Pause Menu"}, {"System", "TogglePause", "Toggle Pause"},
      {"System", "ResetVM", "Reset Virtual Machine"}, {"System", "ToggleSoftwareRendering", "Toggle Software Rendering"},
      {"Speed", "ToggleFrameLimit", "Toggle Frame Limit"}, {"Speed", "ToggleTurbo", "Toggle Turbo"},
      {"Speed", "ToggleSlowMotion", "Toggle Slow Motion"},
      {"Save States", "QuickSave", "Save Quick State"}, {"Save States", "QuickLoad", "Load Quick State"}};

  static final Map<String, GameListEntry> games = new LinkedHashMap<>();
  static final Object vm = new Object(), saveLock = new Object();
  static final Map<String, String> osd = new LinkedHashMap<>();
  static final Map<String, Float> inputs = new LinkedHashMap<>();
  static IniPreferenceStore gameSettings;
  static NativeLibrary.InputDeviceInfo[] devices = new NativeLibrary.InputDeviceInfo[0];
  static Surface surface;
  static boolean running, stop, saveOnStop, paused, software;
  static int limiter, alignment, crc;
  static long frames, startMillis;
  static String serial, title, disc;

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(app());
  }

  static File data(String sub) {
    return new File(NativeLibrary.getDataDirectory(), sub);
  }

  static void callBack(String name, Class<?>[] types, Object... args) {
    try {
      final Method m = NativeLibrary.class.getDeclaredMethod(name, types);
      m.setAccessible(true);
      m.invoke(null, args);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /** Forgets the previous app process: called when the application starts. */
  public static void reset() {
    stopVMThreadLoop(false);
    try {
      final Field thread = NativeLibrary.class.getDeclaredField("mEmulationThread");
      thread.setAccessible(true);
      if (thread.get(null) != null)
        ((Thread) thread.get(null)).join(5000);
      for (String f : new String[]{"mInitialized", "mDataDirectory", "mEmulationThread", "mEmulationActivity", "mMainActivity", "mGameInfo"}) {
        final Field field = NativeLibrary.class.getDeclaredField(f);
        field.setAccessible(true);
        field.set(null, f.equals("mInitialized") ? (Object) false : null);
      }
    } catch (ReflectiveOperationException | InterruptedException e) {
      throw new RuntimeException(e);
    }
    games.clear();
    osd.clear();
    inputs.clear();
    gameSettings = null;
    surface = null;
    running = false;
  }

  @Implementation
  protected static boolean initialize(Context context, String userPath, String cachePath, String deviceModel) {
    for (String d : new String[]{"bios", "covers", "sstates", "memcards", "cheats", "gamesettings", "inputprofiles"})
      new File(userPath, d).mkdirs();
    return true;
  }

  // Settings: default SharedPreferences "Section/Key", with the running game's INI over them.

  static Object setting(String section, String key) {
    final String k = section + "/" + key;
    final IniPreferenceStore game = gameSettings;
    final String v = (game != null) ? game.getString(k, null) : null;
    return (v != null) ? v : prefs().getAll().get(k);
  }

  @Implementation
  protected static String getStringSettingValue(String section, String key, String def) {
    final Object v = setting(section, key);
    return (v != null) ? String.valueOf(v) : def;
  }

  static double number(String section, String key, double def) {
    final Object v = setting(section, key);
    if (v instanceof Number || v instanceof Boolean)
      return (v instanceof Number) ? ((Number) v).doubleValue() : (Boolean) v ? 1 : 0;
    try {
      return Double.parseDouble(String.valueOf(v));
    } catch (NumberFormatException e) {
      return def;
    }
  }

  @Implementation
  protected static int getIntSettingValue(String section, String key, int def) {
    return (int) number(section, key, def);
  }

  @Implementation
  protected static boolean getBooleanSettingValue(String section, String key, boolean def) {
    final Object v = setting(section, key);
    if (v == null || v instanceof Boolean)
      return (v != null) ? (Boolean) v : def;
    if (v instanceof Number)
      return ((Number) v).intValue() != 0;
    final String s = v.toString().toLowerCase();
    return s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("enabled");
  }

  @Implementation
  protected static void reloadGameSettings() {
    gameSettings = (running && crc != 0) ? new IniPreferenceStore(NativeLibrary.getGameSettingsPath(crc)) : null;
  }

  @Implementation
  protected static void applySettings() {
    reloadGameSettings();
  }

  /**
   * The defaults of the settings pages (R.xml.*_preferences), typed as each preference reads
   * them back; unsafe sets each speed hack to its highest value. For the per-game pages (global
   * given) a key without a default of its own takes the global one, as text among its values.
   */
  static Map<String, Object> pageDefaults(boolean unsafe, Map<String, Object> global) {
    final boolean game = global != null;
    final Map<String, Object> out = new LinkedHashMap<>();
    final Resources res = app().getResources();
    for (Field f : R.xml.class.getFields()) {
      final String n = f.getName();
      final boolean gamePage = n.contains("game_settings") || n.startsWith("game_fix");
      if (!n.endsWith("_preferences") || n.startsWith("game_summary") || gamePage != game)
        continue;
      try (XmlResourceParser x = res.getXml(f.getInt(null))) {
        for (int ev; (ev = x.next()) != XmlPullParser.END_DOCUMENT; ) {
          final String key = (ev == XmlPullParser.START_TAG) ? attribute(res, x, "key") : null;
          if (key == null || !key.contains("/") || key.startsWith("UI/") || key.startsWith("Main/"))
            continue;
          final String tag = x.getName(), def = attribute(res, x, "defaultValue");
          final int valuesId = (index(x, "entryValues") >= 0) ? x.getAttributeResourceValue(index(x, "entryValues"), 0) : 0;
          final List<String> values = (valuesId != 0) ? Arrays.asList(res.getStringArray(valuesId)) : null;
          Object v = (def == null) ? null
              : tag.matches(".*(Switch|CheckBox|TriState|RadioButton).*") ? (Object) Boolean.valueOf(def)
              : tag.matches(".*(IntSpinBox|SeekBar).*") ? (Object) Integer.valueOf(def)
              : tag.contains("FloatSpinBox") ? (Object) Float.valueOf(def) : def;
          final boolean hack = unsafe && key.startsWith("EmuCore/Speedhacks/");
          for (int i = 0; hack && values == null && i < x.getAttributeCount(); i++) {
            if (x.getAttributeName(i).startsWith("max"))
              v = (v instanceof Integer) ? (Object) Integer.valueOf(x.getAttributeValue(i)) : (Object) Float.valueOf(x.getAttributeValue(i));
          }
          if (hack && v instanceof Boolean)
            v = true;
          else if (hack && values != null)
            v = values.contains("true") ? "true" : values.get(values.size() - 1);
          if (game && v == null)
            v = (global.get(key) != null) ? String.valueOf(global.get(key)) : (values != null && values.contains("false")) ? "false" : null;
          for (int i = 0; game && v != null && values != null && !values.contains(v) && i < values.size(); i++) {
            if (values.get(i).matches("-?[0-9.]+") && v.toString().matches("-?[0-9.]+") && Float.parseFloat(values.get(i)) == Float.parseFloat(v.toString()))
              v = values.get(i);
          }
          if (v != null)
            out.put(key, v);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return out;
  }

  /** The attribute of that name in any namespace (android: or app:), resolved when a reference. */
  static String attribute(Resources res, XmlResourceParser x, String name) {
    final int i = index(x, name), id = (i >= 0) ? x.getAttributeResourceValue(i, 0) : 0;
    if (id == 0)
      return (i >= 0) ? x.getAttributeValue(i) : null;
    final TypedValue tv = new TypedValue();
    res.getValue(id, tv, true);
    return String.valueOf(tv.coerceToString());
  }

  static int index(XmlResourceParser x, String name) {
    for (int i = 0; i < x.getAttributeCount(); i++) {
      if (x.getAttributeName(i).equals(name))
        return i;
    }
    return -1;
  }

  @Implementation
  protected static void setDefaultSettings(boolean unsafe) {
    final SharedPreferences.Editor e = prefs().edit();
    for (Map.Entry<String, Object> d : pageDefaults(unsafe, null).entrySet()) {
      final Object v = d.getValue();
      if (v instanceof Boolean)
        e.putBoolean(d.getKey(), (Boolean) v);
      else if (v instanceof Integer)
        e.putInt(d.getKey(), (Integer) v);
      else if (v instanceof Float)
        e.putFloat(d.getKey(), (Float) v);
      else
        e.putString(d.getKey(), (String) v);
    }
    e.commit();
  }

  @Implementation
  protected static boolean setDefaultSettingsForGame(String iniPath, boolean unsafe) {
    new File(iniPath).getParentFile().mkdirs();
    final IniPreferenceStore ini = new IniPreferenceStore(iniPath);
    ini.beginBatch();
    for (Map.Entry<String, Object> d : pageDefaults(unsafe, pageDefaults(unsafe, null)).entrySet())
      ini.putString(d.getKey(), String.valueOf(d.getValue()));
    ini.endBatch();
    return !ini.loadFailed;
  }

  @Implementation
  protected static void setDefaultPadSettings() {
    final SharedPreferences.Editor e = prefs().edit();
    for (String k : prefs().getAll().keySet()) {
      if (k.matches("(Pad\\d|USB\\d)/.*") || k.startsWith("Pad/Multitap") || k.startsWith("Pad/Pointer"))
        e.remove(k);
    }
    for (int i = 1; i <= 8; i++)
      e.putString("Pad" + i + "/Type", i == 1 ? "DualShock2" : "None");
    for (SettingInfo s : getPadSettings("DualShock2"))
      e.putFloat("Pad1/" + s.name, Float.parseFloat(s.defaultValue));
    e.putBoolean("Pad/MultitapPort1", false).putBoolean("Pad/MultitapPort2", false);
    e.putFloat("Pad/PointerXScale", 8.0f).putFloat("Pad/PointerYScale", 8.0f).commit();
  }

  // BIOS images: 4 to 8 MiB, with a ROMDIR table (RESET, ROMDIR, ...) naming a ROMVER entry
  // such as "0160AC20020207": version 1.60, region A (USA), 2002-02-07.

  @Implementation
  protected static String getBIOSDescription(String path) {
    final File file = new File(path);
    if (file.length() < (4 << 20) || file.length() > (8 << 20))
      return null;
    try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
      final byte[] head = new byte[0x10000];
      f.readFully(head);
      final String s = new String(head, StandardCharsets.ISO_8859_1);
      final int dir = s.indexOf("RESET\0\0\0\0\0");
      if (dir < 0 || !s.startsWith("ROMDIR\0", dir + 16))
        return null;
      long offset = 0;
      for (int e = dir; e + 16 <= head.length && head[e] != 0; e += 16) {
        final long size = (head[e + 12] & 0xFF) | (head[e + 13] & 0xFF) << 8 | (head[e + 14] & 0xFF) << 16 | (long) (head[e + 15] & 0xFF) << 24;
        if (s.startsWith("ROMVER\0", e)) {
          final byte[] v = new byte[14];
          f.seek(offset);
          f.readFully(v);
          final String r = new String(v, StandardCharsets.ISO_8859_1);
          final String region = "JAEHC".indexOf(r.charAt(4)) < 0 ? "Other"
              : new String[]{"Japan", "USA", "Europe", "Asia", "China"}["JAEHC".indexOf(r.charAt(4))];
          return FileHelper.format("%s v%s.%s (%s/%s/%s)", region, r.substring(0, 2), r.substring(2, 4),
              r.substring(10, 12), r.substring(12, 14), r.substring(6, 10));
        }
        offset += (size + 15) & ~15L;
      }
    } catch (Exception e) {
      return null;
    }
    return null;
  }

  /** A minimal BIOS image that getBIOSDescription accepts; region is J, A, E, H or C. */
  public static byte[] makeBiosImage(char region) {
    final byte[] image = new byte[4 << 20];
    final String[] names = {"RESET", "ROMDIR", "EXTINFO", "ROMVER"};
    final int[] sizes = {0x2700, 0x50, 0, 16};
    for (int i = 0; i < names.length; i++) {
      System.arraycopy(names[i].getBytes(StandardCharsets.ISO_8859_1), 0, image, 0x2700 + i * 16, names[i].length());
      image[0x2700 + i * 16 + 12] = (byte) sizes[i];
      image[0x2700 + i * 16 + 13] = (byte) (sizes[i] >> 8);
    }
    System.arraycopy(("0160" + region + "C20020207").getBytes(StandardCharsets.ISO_8859_1), 0, image, 0x2750, 14);
    return image;
  }

  /** True when bios/ holds a valid image (the one Filenames/BIOS names, or any other). */
  @Implementation
  protected static boolean isBIOSAvailable() {
    final File[] files = data("bios").listFiles();
    for (File f : (files != null) ? files : new File[0]) {
      if (getBIOSDescription(f.getPath()) != null)
        return true;
    }
    return false;
  }

  // Game list: the folders "add game directory" stored, as paths or content:// tree URIs.

  @Implementation
  protected static void refreshGameList(boolean invalidateCache, boolean invalidateCovers, AndroidProgressCallback cb) {
    final List<DocumentFile> files = new ArrayList<>();
    for (String key : new String[]{"GameList/Paths", "GameList/RecursivePaths"}) {
      for (String dir : prefs().getStringSet(key, java.util.Collections.emptySet())) {
        try {
          final DocumentFile root = dir.startsWith("content:")
              ? DocumentFile.fromTreeUri(app(), Uri.parse(dir))
              : DocumentFile.fromFile(new File(dir.startsWith("file:") ? Uri.parse(dir).getPath() : dir));
          if (root != null && root.isDirectory())
            walk(root, key.contains("Recursive"), files);
        } catch (RuntimeException e) {
          // A folder that can no longer be read is skipped.
        }
      }
    }
    final Map<String, GameListEntry> found = new LinkedHashMap<>();
    if (cb != null)
      cb.setProgressRange(files.size());
    for (int i = 0; i < files.size(); i++) {
      final DocumentFile f = files.get(i);
      final String path = pathOf(f.getUri());
      final GameListEntry old = invalidateCache ? null : games.get(path);
      final GameListEntry e = (old != null && old.getSize() == f.length() && old.getModifiedTime() == f.lastModified() / 1000)
          ? old : makeEntry(f.getUri(), f.getName(), f.length(), f.lastModified(), f.getParentFile());
      if (e != null) {
        e.setCoverPath(findCover(e));
        found.put(path, e);
      }
      if (cb != null) {
        cb.setStatusText(f.getName());
        cb.setProgressValue(i + 1);
      }
    }
    synchronized (games) {
      games.clear();
      games.putAll(found);
    }
  }

  static void walk(DocumentFile dir, boolean recursive, List<DocumentFile> out) {
    for (DocumentFile f : dir.listFiles()) {
      if (f.isDirectory()) {
        if (recursive)
          walk(f, true, out);
      } else if (f.getName() != null) {
        out.add(f);
      }
    }
  }

  static String pathOf(Uri uri) {
    return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
  }

  /**
   * Title from the file name, serial from SYSTEM.CNF's boot line (a playlist's from its first disc),
   * CRC of the first 4 MiB. dir is the folder that holds the file, null when unknown.
   */
  static GameListEntry makeEntry(Uri uri, String name, long size, long modified, DocumentFile dir) {
    final String ext = FileHelper.getPathExtension(name).toLowerCase();
    final int type = Arrays.asList(DISC).contains(ext) ? 0 : ext.equals("elf") ? 1 : ext.equals("m3u") ? 2 : -1;
    if (type < 0)
      return null;
    final byte[] head = new byte[4 << 20];
    final int length = readHead(uri, head);
    if (length < 0)
      return null;
    final CRC32 crc32 = new CRC32();
    crc32.update(head, 0, length);
    crc32.update(name.getBytes(StandardCharsets.UTF_8));
    final int crc = ((int) crc32.getValue() != 0) ? (int) crc32.getValue() : 1;
    String text = new String(head, 0, length, StandardCharsets.ISO_8859_1);
    final Uri disc = (type == 2) ? firstDisc(uri, dir, text) : null;
    if (disc != null)
      text = new String(head, 0, Math.max(0, readHead(disc, head)), StandardCharsets.ISO_8859_1);
    final int boot = text.indexOf("cdrom0:\\");
    final int end = (boot >= 0) ? text.indexOf(';', boot) : -1;
    final String serial = (end > boot + 8 && end - boot < 24) ? text.substring(boot + 8, end).replace('_', '-').replace(".", "") : "";
    final String prefix = serial.length() >= 4 ? serial.substring(0, 4) : "";
    final int region = prefix.matches("S[LC]US") ? 6 : prefix.matches("S[LC]ES") ? 12
        : prefix.matches("S[LC]P[SM]") ? 3 : prefix.matches("S[LC]KA") ? 4 : 7;
    final String title = name.substring(0, name.length() - ext.length() - 1);
    return new GameListEntry(region, type, pathOf(uri), serial, title, size, 0, 0, modified / 1000, crc, 0, null);
  }

  /** Reads up to into.length bytes of the file; -1 when it can't be read. */
  static int readHead(Uri uri, byte[] into) {
    int length = 0;
    try (InputStream is = app().getContentResolver().openInputStream(uri)) {
      for (int n; length < into.length && (n = is.read(into, length, into.length - length)) > 0; )
        length += n;
    } catch (Exception e) {
      return -1;
    }
    return length;
  }

  /** A playlist's first listed disc: an absolute path, or a path beside the playlist or in dir. */
  static Uri firstDisc(Uri playlist, DocumentFile dir, String text) {
    for (String line : text.split("\r?\n")) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#"))
        continue;
      final File file = new File(line);
      if (file.isAbsolute() || "file".equals(playlist.getScheme()))
        return Uri.fromFile(file.isAbsolute() ? file : new File(new File(playlist.getPath()).getParentFile(), line));
      for (String part : line.split("/"))
        dir = (dir == null) ? null : part.equals("..") ? dir.getParentFile() : dir.findFile(part);
      return (dir != null) ? dir.getUri() : null;
    }
    return null;
  }

  static String findCover(GameListEntry e) {
    for (String ext : new String[]{"jpg", "png", "webp"}) {
      for (String path : new String[]{e.getSaveCoverPath(ext), new File(data("covers"), e.getSerial() + "." + ext).getPath()}) {
        if (new File(path).isFile())
          return path;
      }
    }
    return null;
  }

  @Implementation
  protected static GameListEntry[] getGameListEntries() {
    synchronized (games) {
      return games.values().toArray(new GameListEntry[0]);
    }
  }

  @Implementation
  protected static GameListEntry getGameListEntry(String path) {
    synchronized (games) {
      return games.get(path);
    }
  }

  @Implementation
  protected static String lookupGameNameBySerial(String serial) {
    for (GameListEntry e : getGameListEntries()) {
      if (e.getSerial().equals(serial))
        return e.getTitle();
    }
    return null;
  }

  @Implementation
  protected static String getPathForSerialAndCRC(String serial, int crc) {
    for (GameListEntry e : getGameListEntries()) {
      if (e.getSerial().equals(serial) && e.getCRC() == crc)
        return e.getPath();
    }
    return null;
  }

  @Implementation
  protected static void downloadCovers(String[] templates, AndroidProgressCallback cb) {
    final GameListEntry[] entries = getGameListEntries();
    if (cb != null)
      cb.setProgressRange(entries.length);
    for (int i = 0; i < entries.length; i++) {
      final GameListEntry e = entries[i];
      if (cb != null) {
        cb.setStatusText(e.getTitle());
        cb.setProgressValue(i);
      }
      final String fileTitle = new File(Uri.parse(e.getPath()).getPath()).getName().replaceFirst("\\.[^.]*$", "");
      for (String template : templates) {
        if (template.trim().isEmpty() || e.getCoverPath() != null)
          continue;
        try {
          final String url = template.trim().replace("${title}", URLEncoder.encode(e.getTitle(), "UTF-8").replace("+", "%20"))
              .replace("${filetitle}", URLEncoder.encode(fileTitle, "UTF-8").replace("+", "%20"))
              .replace("${serial}", URLEncoder.encode(e.getSerial(), "UTF-8"));
          final String ext = FileHelper.getPathExtension(url).toLowerCase();
          final File out = new File(e.getSaveCoverPath(ext.matches("png|webp") ? ext : "jpg"));
          try (InputStream is = new URL(url).openStream()) {
            Files.copy(is, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
          }
          e.setCoverPath(out.getPath());
        } catch (Exception ex) {
          // Not found there: the next template is tried.
        }
      }
    }
  }

  // Memory cards in <data>/memcards: files of a fixed size, or folders.

  @Implementation
  protected static MemoryCardInfo[] getAvailableMemoryCards(boolean isShared) {
    final List<MemoryCardInfo> cards = new ArrayList<>();
    final String[] names = data("memcards").list();
    for (String name : (names != null) ? names : new String[0]) {
      if (!name.endsWith(".tmp"))
        cards.add(getMemoryCardInfo(name));
    }
    return cards.toArray(new MemoryCardInfo[0]);
  }

  @Implementation
  protected static MemoryCardInfo getMemoryCardInfo(String name) {
    final File f = new File(data("memcards"), name);
    return f.exists() ? new MemoryCardInfo(name, f.getPath(), f.isDirectory(), f.length()) : null;
  }

  /** type 1: a file of 16384 pages of 528 bytes times 1, 2, 4 or 8 (sizeType 1 to 4); type 2: a folder. */
  @Implementation
  protected static boolean createMemoryCard(String name, int type, int sizeType) {
    final File f = new File(data("memcards"), name);
    if (f.exists())
      return false;
    if (type == 2)
      return f.mkdirs();
    try (RandomAccessFile card = new RandomAccessFile(f, "rw")) {
      card.setLength(16384L * 528 << Math.max(0, Math.min(3, sizeType - 1)));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // The VM: a loop counting frames at the limiter's pace until stopVMThreadLoop.

  @Implementation
  protected static void runVMThread(Context context, String bootPath, String saveStatePath) {
    GameListEntry entry = null;
    if (bootPath != null) {
      entry = getGameListEntry(bootPath);
      if (entry == null) {
        final Uri uri = bootPath.startsWith("content:") ? Uri.parse(bootPath) : Uri.fromFile(new File(bootPath));
        final DocumentFile f = bootPath.startsWith("content:") ? DocumentFile.fromSingleUri(context, uri) : DocumentFile.fromFile(new File(bootPath));
        entry = (f != null && f.exists()) ? makeEntry(uri, f.getName(), f.length(), f.lastModified(), null) : null;
      }
      if (entry == null) {
        NativeLibrary.reportErrorAsync("Boot failed", FileHelper.format("Failed to open '%s'.", bootPath));
        return;
      }
    }
    if (!isBIOSAvailable()) {
      NativeLibrary.reportErrorAsync("Boot failed", "No BIOS image was found. Import one in the BIOS settings.");
      return;
    }
    synchronized (vm) {
      stop = saveOnStop = paused = software = false;
      frames = limiter = 0;
      osd.clear();
      inputs.clear();
      serial = (entry != null) ? entry.getSerial() : null;
      title = (entry != null) ? entry.getTitle() : null;
      crc = (entry != null) ? entry.getCRC() : 0;
      startMillis = System.currentTimeMillis();
      running = true;
    }
    callBack("onGameChanged", new Class<?>[]{String.class, String.class, String.class, int.class}, bootPath, serial, title, crc);
    reloadGameSettings();
    disc = getStringSettingValue("EmuCore", "DiscPath", bootPath);
    NativeLibrary.onVMStarting();
    NativeLibrary.onVMStarted();
    reloadPatches();
    if (saveStatePath != null && !loadState(new File(saveStatePath)))
      addOSDMessage("Failed to load the save state.", 5.0f);
    synchronized (vm) {
      while (!stop) {
        try {
          if (paused) {
            vm.wait();
            continue;
          }
          frames++;
          vm.wait(limiter == NativeLibrary.LIMITER_MODE_UNLIMITED ? 1 : limiter == NativeLibrary.LIMITER_MODE_TURBO ? 8
              : limiter == NativeLibrary.LIMITER_MODE_SLOWMO ? 33 : 16);
        } catch (InterruptedException e) {
          break;
        }
      }
    }
    if (saveOnStop && crc != 0)
      saveState(NativeLibrary.getSaveStatePath(serial, crc, -1).toFile());
    running = false;
    gameSettings = null;
  }

  @Implementation
  protected static void stopVMThreadLoop(boolean save) {
    synchronized (vm) {
      stop = true;
      saveOnStop = save;
      vm.notifyAll();
    }
  }

  @Implementation
  protected static boolean isVMPaused() {
    return paused;
  }

  @Implementation
  protected static void pauseVM(boolean pause) {
    synchronized (vm) {
      paused = pause;
      vm.notifyAll();
    }
  }

  @Implementation
  protected static void resetVM() {
    synchronized (vm) {
      frames = 0;
    }
    addOSDMessage("System reset.", 2.0f);
  }

  @Implementation
  protected static void changeDisc(String path) {
    disc = path.isEmpty() ? null : path;
    addOSDMessage(disc == null ? "Disc removed." : FileHelper.format("Disc changed to '%s'.", disc), 3.0f);
  }

  @Implementation
  protected static void toggleLimiterMode(int mode) {
    limiter = (limiter == mode) ? NativeLibrary.LIMITER_MODE_NOMINAL : mode;
    addKeyedOSDMessage("limiter", new String[]{"Normal speed.", "Turbo speed.", "Slow motion.", "Speed unlimited."}[limiter], 2.0f);
  }

  @Implementation
  protected static void toggleSoftwareRenderer() {
    software = !software;
    addKeyedOSDMessage("renderer", software ? "Software renderer." : "Hardware renderer.", 2.0f);
  }

  @Implementation
  protected static void setDisplayAlignment(int value) {
    alignment = value;
  }

  @Implementation
  protected static long getCurrentSessionTime() {
    return running ? (System.currentTimeMillis() - startMillis) / 1000 : 0;
  }

  @Implementation
  protected static void reloadPatches() {
    int count = 0;
    if (crc != 0 && getBooleanSettingValue("EmuCore", "EnableCheats", false)) {
      try {
        for (String line : Files.readAllLines(NativeLibrary.getPnachPath(crc)))
          count += line.trim().startsWith("patch=") ? 1 : 0;
      } catch (Exception e) {
        // No patch file for this game.
      }
    }
    addKeyedOSDMessage("patches", FileHelper.format("%d patches active.", count), 3.0f);
  }

  @Implementation
  protected static void addOSDMessage(String message, float duration) {
    addKeyedOSDMessage(message, message, duration);
  }

  @Implementation
  protected static void addKeyedOSDMessage(String key, String message, float duration) {
    synchronized (osd) {
      osd.remove(key);
      osd.put(key, message);
    }
  }

  // Save states: a zip holding the VM state and a PNG of the current frame.

  static Bitmap frame() {
    final Bitmap bitmap = Bitmap.createBitmap(320, 224, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(software ? 0xFF603020 : 0xFF203060);
    final Paint paint = new Paint();
    paint.setColor(0xFFFFFFFF);
    paint.setTextSize(14);
    paint.setTextAlign(Paint.Align.values()[Math.max(0, Math.min(2, alignment))]);
    final List<String> lines = new ArrayList<>(Arrays.asList(title != null ? title : "BIOS", FileHelper.format("Frame %d", frames)));
    synchronized (osd) {
      lines.addAll(osd.values());
    }
    synchronized (inputs) {
      for (Map.Entry<String, Float> i : inputs.entrySet()) {
        if (i.getValue() != 0)
          lines.add(FileHelper.format("%s %.2f", i.getKey(), i.getValue()));
      }
    }
    for (int i = 0; i < lines.size(); i++)
      canvas.drawText(lines.get(i), 8 + 152 * paint.getTextAlign().ordinal(), 20 + 16 * i, paint);
    return bitmap;
  }

  static boolean saveState(File file) {
    synchronized (saveLock) {
      final Properties p = new Properties();
      p.setProperty("serial", String.valueOf(serial));
      p.setProperty("crc", String.valueOf(crc));
      p.setProperty("frames", String.valueOf(frames));
      p.setProperty("disc", String.valueOf(disc));
      p.setProperty("software", String.valueOf(software));
      try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
        z.putNextEntry(new ZipEntry("VM.properties"));
        p.store(z, null);
        z.putNextEntry(new ZipEntry("Screenshot.png"));
        frame().compress(Bitmap.CompressFormat.PNG, 100, z);
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }

  static boolean loadState(File file) {
    synchronized (saveLock) {
      try (ZipFile z = new ZipFile(file)) {
        final Properties p = new Properties();
        p.load(z.getInputStream(z.getEntry("VM.properties")));
        if (Integer.parseInt(p.getProperty("crc")) != crc)
          return false;
        synchronized (vm) {
          frames = Long.parseLong(p.getProperty("frames"));
          software = Boolean.parseBoolean(p.getProperty("software"));
          disc = p.getProperty("disc");
        }
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }

  @Implementation
  protected static void saveStateSlot(int slot) {
    if (running && crc != 0)
      addOSDMessage(saveState(NativeLibrary.getSaveStatePath(serial, crc, slot).toFile())
          ? FileHelper.format("State saved to slot %d.", slot) : "Failed to save the state.", 3.0f);
  }

  @Implementation
  protected static void loadStateSlot(int slot) {
    if (running && crc != 0)
      addOSDMessage(loadState(NativeLibrary.getSaveStatePath(serial, crc, slot).toFile())
          ? FileHelper.format("State loaded from slot %d.", slot) : FileHelper.format("No state in slot %d.", slot), 3.0f);
  }

  @Implementation
  protected static void waitForSaveStateFlush() {
    synchronized (saveLock) {
      // States are written under this lock; holding it means none is pending.
    }
  }

  @Implementation
  protected static Bitmap readSaveStateScreenshot(String path) {
    try (ZipFile z = new ZipFile(path)) {
      final ZipEntry e = z.getEntry("Screenshot.png");
      return (e != null) ? BitmapFactory.decodeStream(z.getInputStream(e)) : null;
    } catch (Exception e) {
      return null;
    }
  }

  // Input: tables of the console's controllers and devices; events land in the VM's state.

  static InputBindingInfo[] binds(String list) {
    if (list == null || list.isEmpty())
      return null;
    final List<InputBindingInfo> out = new ArrayList<>();
    for (String b : list.split(","))
      out.add(new InputBindingInfo(b.split("=")[0], b.contains("=") ? b.split("=")[1] : b));
    return out.toArray(new InputBindingInfo[0]);
  }

  static String[] usb(String name) {
    for (String[] d : USB) {
      if (d[0].equals(name))
        return d;
    }
    return USB[0];
  }

  @Implementation
  protected static InputBindingInfo[] getPadBinds(String type, boolean ffb) {
    for (String[] p : PADS) {
      if (p[0].equals(type))
        return binds(p[1]);
    }
    return null;
  }

  @Implementation
  protected static int getPadVibrationCapabilities(String type) {
    return "DualShock2".equals(type) ? NativeLibrary.PAD_VIBRATION_CAPABILITIES_LARGE_SMALL_MOTORS
        : "Jogcon".equals(type) ? NativeLibrary.PAD_VIBRATION_CAPABILITIES_SINGLE_MOTOR : NativeLibrary.PAD_VIBRATION_CAPABILITIES_NO_VIBRATION;
  }

  static SettingInfo scale(String name, String displayName, String def, String min, String max) {
    return new SettingInfo(SettingInfo.TYPE_FLOAT, name, displayName, def, min, max, "0.01");
  }

  @Implementation
  protected static SettingInfo[] getPadSettings(String type) {
    final SettingInfo deadzone = scale("Deadzone", "Analog Deadzone", "0.0", "0.0", "1.0");
    return "DualShock2".equals(type) ? new SettingInfo[]{deadzone, scale("AxisScale", "Analog Sensitivity", "1.33", "0.01", "2.0"),
        scale("LargeMotorScale", "Large Motor Vibration Scale", "1.0", "0.0", "2.0"), scale("SmallMotorScale", "Small Motor Vibration Scale", "1.0", "0.0", "2.0")}
        : ("Jogcon".equals(type) || "Negcon".equals(type)) ? new SettingInfo[]{deadzone} : null;
  }

  @Implementation
  protected static String[] getUSBDeviceNames(boolean displayNames) {
    final String[] names = new String[USB.length];
    for (int i = 0; i < USB.length; i++)
      names[i] = USB[i][displayNames ? 1 : 0];
    return names;
  }

  @Implementation
  protected static String getUSBDeviceDisplayName(String name) {
    return usb(name)[1];
  }

  @Implementation
  protected static String[] getUSBDeviceSubtypes(String name) {
    return usb(name)[2].isEmpty() ? null : usb(name)[2].split(",");
  }

  @Implementation
  protected static InputBindingInfo[] getUSBDeviceBinds(String name, int subtype, boolean ffb) {
    return binds(usb(name)[3]);
  }

  @Implementation
  protected static SettingInfo[] getUSBDeviceSettings(String name, int subtype) {
    return "guncon2".equals(name) ? new SettingInfo[]{
        new SettingInfo(SettingInfo.TYPE_BOOLEAN, "custom_config", "Manual Screen Configuration", "false", null, null, null),
        new SettingInfo(SettingInfo.TYPE_INTEGER, "scale_x", "X Scale (%)", "100", "1", "200", "1"),
        new SettingInfo(SettingInfo.TYPE_INTEGER, "scale_y", "Y Scale (%)", "100", "1", "200", "1")} : null;
  }

  @Implementation
  protected static HotkeyInfo[] getHotkeyInfoList() {
    final HotkeyInfo[] list = new HotkeyInfo[HOTKEYS.length];
    for (int i = 0; i < list.length; i++)
      list[i] = new HotkeyInfo(HOTKEYS[i][0], HOTKEYS[i][1], HOTKEYS[i][2]);
    return list;
  }

  @Implementation
  protected static void setInputDevices(NativeLibrary.InputDeviceInfo[] list) {
    devices = (list != null) ? list : new NativeLibrary.InputDeviceInfo[0];
  }

  /** The setting keys (pad inputs, hotkeys) bound to a device input such as "<descriptor>/Button96". */
  static List<String> boundKeys(int device, String input) {
    final List<String> keys = new ArrayList<>();
    if (device < 0 || device >= devices.length)
      return keys;
    final String binding = devices[device].descriptor + "/" + input;
    for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
      final Object v = e.getValue();
      if ((v instanceof Set && ((Set<?>) v).contains(binding)) || binding.equals(v))
        keys.add(e.getKey());
    }
    return keys;
  }

  @Implementation
  protected static boolean hasAnyBindingsForControllerButton(int device, int keyCode) {
    return !boundKeys(device, "Button" + keyCode).isEmpty();
  }

  @Implementation
  protected static void handleControllerButtonEvent(int device, int keyCode, boolean pressed) {
    for (String key : boundKeys(device, "Button" + keyCode)) {
      if (!key.startsWith("Hotkeys/"))
        setInput(key, pressed ? 1.0f : 0.0f);
      else if (pressed)
        hotkey(key.substring(8));
    }
  }

  static void hotkey(String name) {
    switch (name) {
      case "OpenPauseMenu": callBack("showPauseMenu", new Class<?>[0]); break;
      case "TogglePause": pauseVM(!paused); break;
      case "ResetVM": resetVM(); break;
      case "ToggleSoftwareRendering": toggleSoftwareRenderer(); break;
      case "ToggleFrameLimit": toggleLimiterMode(NativeLibrary.LIMITER_MODE_UNLIMITED); break;
      case "ToggleTurbo": toggleLimiterMode(NativeLibrary.LIMITER_MODE_TURBO); break;
      case "ToggleSlowMotion": toggleLimiterMode(NativeLibrary.LIMITER_MODE_SLOWMO); break;
      case "QuickSave": saveStateSlot(0); break;
      case "QuickLoad": loadStateSlot(0); break;
    }
  }

  static void setInput(String key, float value) {
    synchronized (inputs) {
      inputs.put(key, value);
    }
  }

  @Implementation
  protected static void handleControllerAxisEvent(int device, int axis, float value) {
    for (String key : boundKeys(device, "+Axis" + axis))
      setInput(key, Math.max(0.0f, value));
    for (String key : boundKeys(device, "-Axis" + axis))
      setInput(key, Math.max(0.0f, -value));
  }

  @Implementation
  protected static void setPadValue(int index, int pressed, float value) {
    final int port = (index >> 16) + 1;
    final InputBindingInfo[] b = getPadBinds(prefs().getString("Pad" + port + "/Type", port == 1 ? "DualShock2" : "None"), true);
    if (b != null && (index & 0xFFFF) < b.length)
      setInput("Pad" + port + "/" + b[index & 0xFFFF].getName(), value);
  }

  @Implementation
  protected static void setUSBDeviceBind(int bind, int pressed, float value) {
    setInput(FileHelper.format("USB/%d", bind), value);
  }

  @Implementation
  protected static void handlePointerEvent(int action, float x, float y) {
    setInput("Pointer-0/X", x);
    setInput("Pointer-0/Y", y);
  }

  @Implementation
  protected static void handleAccelerometerUpdate(float x, float y, float z) {
    setInput("Sensor/AccelerometerX", x);
    setInput("Sensor/AccelerometerY", y);
  }

  // Rendering surface, versions, achievements: plain answers. The achievement and leaderboard
  // queries, getDriverInfo and saveSingleFrameGSDump have no body here: Robolectric answers them
  // with 0, false or null.

  @Implementation
  protected static void changeSurface(Surface s, int w, int h, float refreshRate) {
    surface = s;
  }

  @Implementation
  protected static boolean hasValidRenderSurface() {
    return surface != null;
  }

  @Implementation
  protected static String getFullScmVersion() {
    return BuildConfig.VERSION_NAME + " (core stand-in)";
  }

  @Implementation
  protected static boolean cheevosLogin(String username, String password) {
    return false;
  }

  @Implementation
  protected static void cheevosLogout() {
    prefs().edit().remove("Achievements/Username").commit();
  }
}
