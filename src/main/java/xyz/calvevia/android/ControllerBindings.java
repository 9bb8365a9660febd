package xyz.calvevia.android;

import android.content.Context;
import android.content.res.Configuration;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

import app.ui.listeners.ControllerMultiChoiceListener;
import app.ui.listeners.DialogButtonListener;
import app.ui.listeners.GenericClickListener;
import app.ui.listeners.IniPreferenceStore;
import app.ui.listeners.OverlayTouchListener;
import xyz.calvevia.cturnip.R;

/**
 * The on-screen pad over the emulation surface. Mode 0 plays, 1 plays the light gun (touches
 * outside the buttons move the pointer), 2 moves controls and 3 scales them. Each control keeps
 * {x offset, y offset, scale, control index} in its tag; offsets are fractions of the overlay size.
 */
public final class ControllerBindings extends FrameLayout {
  public static final String[] LAYOUTS = {"analog_stick", "digital", "lightgun", "none"};
  public static final String[] LAYOUT_VARIANTS = {"Portrait", "Landscape"};
  public static final String[] CONTROLS = {"Up", "Right", "Down", "Left", "Triangle", "Circle", "Cross", "Square",
      "Select", "Start", "L1", "L2", "R1", "R2", "L3", "R3", "LeftAxis", "QuickSave", "QuickLoad", "ToggleTurbo",
      "ToggleSlowMotion", "ToggleFrameLimit", "TogglePause", "Trigger", "A", "B", "Menu"};
  static final int LEFT_AXIS = 16, FIRST_HOTKEY = 17, LAST_HOTKEY = 22, MENU = 26;
  static final String[] AXIS_BINDS = {"LUp", "LRight", "LDown", "LLeft"};
  // Default places in units of 1/360 of the shorter screen side: horizontal anchor (0 left, 0.5 centre,
  // 1 right), offset from it, offset up from the bottom, size.
  static final float[] ANCHOR_X = {0, 0, 0, 0, 1, 1, 1, 1, .5f, .5f, 0, 0, 1, 1, .5f, .5f, 0, .5f, .5f, .5f, .5f, .5f,
      .5f, 1, 1, 1, .5f};
  static final int[] POS_X = {70, 118, 70, 22, -70, -24, -70, -116, -35, 35, 30, 80, -30, -80, -60, 60, 70, -100, -60,
      -20, 20, 60, 100, -70, -140, -190, 0};
  static final int[] POS_Y = {-128, -80, -32, -80, -126, -80, -34, -80, -130, -130, -330, -330, -330, -330, -30, -30,
      -240, -172, -172, -172, -172, -172, -172, -80, -40, -40, -330};
  static final int[] SIZES = {44, 44, 44, 44, 46, 46, 46, 46, 40, 40, 44, 44, 44, 44, 40, 40, 100, 36, 36, 36, 36, 36,
      36, 72, 44, 44, 36};
  static final int[] RELEASED = {R.drawable.ic_controller_up_button, R.drawable.ic_controller_right_button,
      R.drawable.ic_controller_down_button, R.drawable.ic_controller_left_button,
      R.drawable.ic_controller_triangle_button, R.drawable.ic_controller_circle_button,
      R.drawable.ic_controller_cross_button, R.drawable.ic_controller_square_button,
      R.drawable.ic_controller_select_button, R.drawable.ic_controller_start_button, R.drawable.ic_controller_l1_button,
      R.drawable.ic_controller_l2_button, R.drawable.ic_controller_r1_button, R.drawable.ic_controller_r2_button,
      R.drawable.ic_controller_l3_button, R.drawable.ic_controller_r3_button, 0,
      R.drawable.ic_controller_quick_save_button, R.drawable.ic_controller_quick_load_button,
      R.drawable.ic_controller_toggle_turbo, R.drawable.ic_controller_toggle_slowmo,
      R.drawable.ic_controller_toggle_speed_limit, R.drawable.ic_controller_pause_button,
      R.drawable.ic_controller_trigger_button, R.drawable.ic_controller_a_button, R.drawable.ic_controller_b_button,
      R.drawable.ic_controller_menu_button};
  static final int[] PRESSED = {R.drawable.ic_controller_up_button_pressed,
      R.drawable.ic_controller_right_button_pressed, R.drawable.ic_controller_down_button_pressed,
      R.drawable.ic_controller_left_button_pressed, R.drawable.ic_controller_triangle_button_pressed,
      R.drawable.ic_controller_circle_button_pressed, R.drawable.ic_controller_cross_button_pressed,
      R.drawable.ic_controller_square_button_pressed, R.drawable.ic_controller_select_button_pressed,
      R.drawable.ic_controller_start_button_pressed, R.drawable.ic_controller_l1_button_pressed,
      R.drawable.ic_controller_l2_button_pressed, R.drawable.ic_controller_r1_button_pressed,
      R.drawable.ic_controller_r2_button_pressed, R.drawable.ic_controller_l3_button_pressed,
      R.drawable.ic_controller_r3_button_pressed, 0, R.drawable.ic_controller_quick_save_button_pressed,
      R.drawable.ic_controller_quick_load_button_pressed, R.drawable.ic_controller_toggle_turbo_pressed,
      R.drawable.ic_controller_toggle_slowmo_pressed, R.drawable.ic_controller_toggle_speed_limit_pressed,
      R.drawable.ic_controller_pause_button_pressed, R.drawable.ic_controller_trigger_button_pressed,
      R.drawable.ic_controller_a_button_pressed, R.drawable.ic_controller_b_button_pressed,
      R.drawable.ic_controller_menu_button_pressed};

  public final EmulationActivity activity;
  public final ArrayList<TouchscreenControllerButtonView> buttons = new ArrayList<>();
  public final ArrayList<TouchscreenControllerAxisView> axes = new ArrayList<>();
  /** The overlay's own edit-menu button. */
  public TouchscreenControllerButtonView extraView;
  public String configPrefix;
  public String viewType = "none";
  public int port;
  public int subtype = -1;
  public int mode;
  public int opacity = 75;
  public boolean haptic;
  public boolean glide;
  public boolean touchMotion;
  final SparseArray<View> touched = new SparseArray<>();
  View dragView;
  float lastX;
  float lastY;

  public ControllerBindings(EmulationActivity activity) {
    super(activity);
    this.activity = activity;
    setOnTouchListener(new OverlayTouchListener(this));
  }

  static String controlKey(String layout, String control, String variant, String what) {
    return "TouchscreenController/" + layout + "_" + variant + "_" + control + "_" + what;
  }

  public static String getControlVisibleKey(String layout, String control, String variant) {
    return controlKey(layout, control, variant, "Visible");
  }

  public static String getControlXKey(String layout, String control, String variant) {
    return controlKey(layout, control, variant, "X");
  }

  public static String getControlYKey(String layout, String control, String variant) {
    return controlKey(layout, control, variant, "Y");
  }

  public static String getControlScaleKey(String layout, String control, String variant) {
    return controlKey(layout, control, variant, "Scale");
  }

  public static String getControlToggleKey(String layout, String control) {
    return makeKey("TouchscreenController/" + layout, control);
  }

  public static String makeKey(String prefix, String configName) {
    return prefix + "_" + configName + "_Toggle";
  }

  public static boolean isControlVisibleByDefault(String control) {
    int index = Arrays.asList(CONTROLS).indexOf(control);
    return index < FIRST_HOTKEY || index > LAST_HOTKEY;
  }

  public static void applySeekProgress(ControllerBindings overlay, int progress) {
    overlay.opacity = progress;
    overlay.setAlpha(progress / 100.0f);
    IniPreferenceStore store = overlay.activity.activeInputSettings;
    if (store != null) {
      store.putInt("TouchscreenController/Opacity", progress);
    } else {
      PreferenceManager.getDefaultSharedPreferences(overlay.getContext()).edit().putInt("TouchscreenController/Opacity", progress).commit();
    }
  }

  static boolean hasControl(String layout, int control) {
    if ((control >= FIRST_HOTKEY && control <= LAST_HOTKEY) || control == MENU) {
      return true;
    }
    if (layout.equals("lightgun")) {
      return control == 8 || control == 9 || control > LAST_HOTKEY;
    }
    return control < LEFT_AXIS || (control == LEFT_AXIS && layout.equals("analog_stick"));
  }

  public String getViewType() {
    return viewType;
  }

  String getVariant() {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape";
  }

  public void show(EmulationActivity activity, int port, String controllerType, String viewType, boolean haptic, boolean glide, boolean touchMotion) {
    showWithSubtype(activity, port, controllerType, -1, viewType, haptic, glide, touchMotion);
  }

  public void showWithSubtype(EmulationActivity activity, int port, String controllerType, int subtype, String viewType, boolean haptic, boolean glide, boolean touchMotion) {
    this.port = port;
    this.subtype = subtype;
    this.viewType = viewType;
    this.haptic = haptic;
    this.glide = glide;
    this.touchMotion = touchMotion;
    configPrefix = "TouchscreenController/" + viewType;
    removeAllViews();
    buttons.clear();
    axes.clear();
    touched.clear();
    extraView = null;
    InputBindingInfo[] binds = subtype < 0 ? NativeLibrary.getPadBinds(controllerType, true) : NativeLibrary.getUSBDeviceBinds(controllerType, subtype, true);
    ArrayList<String> names = new ArrayList<>();
    if (binds != null) {
      for (InputBindingInfo bind : binds) {
        names.add(bind.getName());
      }
    }
    for (int i = 0; i < CONTROLS.length; i++) {
      if (!hasControl(viewType, i)) {
        continue;
      }
      View view;
      if (i == LEFT_AXIS) {
        TouchscreenControllerAxisView axis = new TouchscreenControllerAxisView(getContext(), i);
        for (int d = 0; d < 4; d++) {
          axis.codes[d] = names.indexOf(AXIS_BINDS[d]);
        }
        if (axis.codes[0] < 0 && axis.codes[1] < 0) {
          continue;
        }
        axes.add(axis);
        view = axis;
      } else {
        TouchscreenControllerButtonView button = new TouchscreenControllerButtonView(getContext(), i, RELEASED[i], PRESSED[i]);
        if (i == MENU) {
          button.setOnClickListener(new GenericClickListener(this, 6));
          extraView = button;
        } else {
          if (i < FIRST_HOTKEY || i > LAST_HOTKEY) {
            button.code = names.indexOf(CONTROLS[i]);
            if (button.code < 0) {
              continue;
            }
          }
          buttons.add(button);
        }
        view = button;
      }
      view.setTag(new float[] {0.0f, 0.0f, 1.0f, i});
      addView(view);
    }
    mode = viewType.equals("lightgun") ? 1 : 0;
    opacity = activity.getIntSetting("TouchscreenController/Opacity", 75);
    setAlpha(opacity / 100.0f);
    updateDisplayAlignment();
  }

  /** Reads visibility, position, scale and toggle of every control for the current orientation. */
  public void updateDisplayAlignment() {
    String variant = getVariant();
    for (int i = 0; i < getChildCount(); i++) {
      View view = getChildAt(i);
      float[] place = (float[]) view.getTag();
      String control = CONTROLS[(int) place[3]];
      place[0] = activity.getFloatSetting(getControlXKey(viewType, control, variant), 0.0f);
      place[1] = activity.getFloatSetting(getControlYKey(viewType, control, variant), 0.0f);
      place[2] = activity.getFloatSetting(getControlScaleKey(viewType, control, variant), 1.0f);
      boolean visible = activity.getBooleanSetting(getControlVisibleKey(viewType, control, variant), isControlVisibleByDefault(control));
      view.setVisibility(visible || (view == extraView && mode >= 2) ? View.VISIBLE : View.INVISIBLE);
      if (view instanceof TouchscreenControllerButtonView) {
        ((TouchscreenControllerButtonView) view).setToggle(activity.getBooleanSetting(makeKey(configPrefix, control), false));
      }
    }
    requestLayout();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int width = right - left;
    int height = bottom - top;
    float unit = Math.min(width, height) / 360.0f;
    for (int i = 0; i < getChildCount(); i++) {
      View view = getChildAt(i);
      float[] place = (float[]) view.getTag();
      int control = (int) place[3];
      int size = (int) (SIZES[control] * unit * place[2]);
      int cx = (int) (ANCHOR_X[control] * width + POS_X[control] * unit + place[0] * width);
      int cy = (int) (height + POS_Y[control] * unit + place[1] * height);
      view.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
      view.layout(cx - size / 2, cy - size / 2, cx - size / 2 + size, cy - size / 2 + size);
    }
  }

  void putBoolean(String key, boolean value) {
    IniPreferenceStore store = activity.activeInputSettings;
    if (store != null) {
      store.putBoolean(key, value);
    } else {
      PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(key, value).apply();
    }
  }

  void putFloat(String key, float value) {
    IniPreferenceStore store = activity.activeInputSettings;
    if (store != null) {
      store.putFloat(key, value);
    } else {
      PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putFloat(key, value).apply();
    }
  }

  public void saveToggle(String configName, boolean visible) {
    putBoolean(getControlVisibleKey(viewType, configName, getVariant()), visible);
  }

  void savePlacement(View view) {
    float[] place = (float[]) view.getTag();
    String control = CONTROLS[(int) place[3]];
    String variant = getVariant();
    putFloat(getControlXKey(viewType, control, variant), place[0]);
    putFloat(getControlYKey(viewType, control, variant), place[1]);
    putFloat(getControlScaleKey(viewType, control, variant), place[2]);
  }

  public AlertDialog.Builder createDialogBuilder(Context context) {
    int count = buttons.size() + axes.size() + (extraView != null ? 1 : 0);
    CharSequence[] names = new CharSequence[count];
    boolean[] checked = new boolean[count];
    int i = 0;
    for (TouchscreenControllerButtonView button : buttons) {
      names[i] = button.getConfigName();
      checked[i++] = button.getVisibility() == View.VISIBLE;
    }
    for (TouchscreenControllerAxisView axis : axes) {
      names[i] = axis.getConfigName();
      checked[i++] = axis.getVisibility() == View.VISIBLE;
    }
    if (extraView != null) {
      names[i] = extraView.getConfigName();
      checked[i] = extraView.getVisibility() == View.VISIBLE;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_touchscreen_controller_add_remove);
    builder.setMultiChoiceItems(names, checked, new ControllerMultiChoiceListener(this, 1));
    builder.setNegativeButton(R.string.dialog_done, DialogButtonListener.action19);
    return builder;
  }

  public void setMode(int mode) {
    releaseAll();
    this.mode = mode;
    if (extraView != null && mode >= 2) {
      extraView.setVisibility(View.VISIBLE);
    }
  }

  public void reset() {
    for (String variant : LAYOUT_VARIANTS) {
      for (String control : CONTROLS) {
        putBoolean(getControlVisibleKey(viewType, control, variant), isControlVisibleByDefault(control));
        putFloat(getControlXKey(viewType, control, variant), 0.0f);
        putFloat(getControlYKey(viewType, control, variant), 0.0f);
        putFloat(getControlScaleKey(viewType, control, variant), 1.0f);
      }
    }
    for (String control : CONTROLS) {
      putBoolean(getControlToggleKey(viewType, control), false);
    }
    updateDisplayAlignment();
  }

  /** Saves the layout, goes back to playing and brings the hidden pause menu back. */
  public void finishEditing() {
    for (int i = 0; i < getChildCount(); i++) {
      savePlacement(getChildAt(i));
    }
    setMode(viewType.equals("lightgun") ? 1 : 0);
    updateDisplayAlignment();
    if (activity.menuDialog != null) {
      activity.menuDialog.setSettingsVisible(true);
    }
  }

  View hit(float x, float y) {
    for (int i = getChildCount() - 1; i >= 0; i--) {
      View view = getChildAt(i);
      if (view != extraView && view.getVisibility() == View.VISIBLE && x >= view.getLeft() && x < view.getRight()
          && y >= view.getTop() && y < view.getBottom()) {
        return view;
      }
    }
    return null;
  }

  void releaseAll() {
    for (int i = 0; i < touched.size(); i++) {
      touch(touched.valueAt(i), false, 0.0f, 0.0f);
    }
    touched.clear();
  }

  void send(int code, float value) {
    if (code < 0) {
      return;
    }
    if (subtype >= 0) {
      NativeLibrary.setUSBDeviceBind(code, value > 0.0f ? 1 : 0, value);
    } else {
      // The port rides in the upper bits; port 0 sends the plain bind index.
      NativeLibrary.setPadValue(port << 16 | code, value > 0.0f ? 1 : 0, value);
    }
  }

  void touch(View view, boolean down, float x, float y) {
    if (view instanceof TouchscreenControllerAxisView) {
      TouchscreenControllerAxisView axis = (TouchscreenControllerAxisView) view;
      axis.setValue(down, x - axis.getLeft(), y - axis.getTop());
      send(axis.codes[0], Math.max(0.0f, -axis.axisY));
      send(axis.codes[1], Math.max(0.0f, axis.axisX));
      send(axis.codes[2], Math.max(0.0f, axis.axisY));
      send(axis.codes[3], Math.max(0.0f, -axis.axisX));
      return;
    }
    TouchscreenControllerButtonView button = (TouchscreenControllerButtonView) view;
    if (button.getToggle()) {
      // A toggle button flips on each press and ignores the release.
      if (!down) {
        return;
      }
      down = !button.down;
    }
    if (button.down == down) {
      return;
    }
    button.setDown(down);
    if (down && haptic) {
      performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
    if (button.control < FIRST_HOTKEY || button.control > LAST_HOTKEY) {
      send(button.code, down ? 1.0f : 0.0f);
    } else if (down) {
      switch (button.control) {
        case FIRST_HOTKEY:
          NativeLibrary.saveStateSlot(0);
          break;
        case FIRST_HOTKEY + 1:
          NativeLibrary.loadStateSlot(0);
          break;
        case FIRST_HOTKEY + 2:
          NativeLibrary.toggleLimiterMode(NativeLibrary.LIMITER_MODE_TURBO);
          break;
        case FIRST_HOTKEY + 3:
          NativeLibrary.toggleLimiterMode(NativeLibrary.LIMITER_MODE_SLOWMO);
          break;
        case FIRST_HOTKEY + 4:
          NativeLibrary.toggleLimiterMode(NativeLibrary.LIMITER_MODE_UNLIMITED);
          break;
        default:
          NativeLibrary.pauseVM(!NativeLibrary.isVMPaused());
          break;
      }
    }
  }

  public boolean handleTouch(MotionEvent event) {
    int action = event.getActionMasked();
    int index = event.getActionIndex();
    float x = event.getX(index);
    float y = event.getY(index);
    if (mode >= 2) {
      if (action == MotionEvent.ACTION_DOWN) {
        dragView = hit(x, y);
      } else if (action == MotionEvent.ACTION_MOVE && dragView != null) {
        float[] place = (float[]) dragView.getTag();
        if (mode == 2) {
          place[0] += (x - lastX) / getWidth();
          place[1] += (y - lastY) / getHeight();
        } else {
          place[2] = Math.max(0.25f, Math.min(4.0f, place[2] + 4.0f * (x - lastX) / getWidth()));
        }
        requestLayout();
      } else if (action == MotionEvent.ACTION_UP && dragView != null) {
        savePlacement(dragView);
        dragView = null;
      }
      lastX = x;
      lastY = y;
      return true;
    }
    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN: {
        View view = hit(x, y);
        if (view == null) {
          // With touch motion on, a first touch beside the controls falls through to the surface
          // below, which sends it to the core as the pointer.
          return !touchMotion || action != MotionEvent.ACTION_DOWN;
        }
        touched.put(event.getPointerId(index), view);
        touch(view, true, x, y);
        return true;
      }
      case MotionEvent.ACTION_MOVE:
        for (int i = 0; i < event.getPointerCount(); i++) {
          int id = event.getPointerId(i);
          View view = touched.get(id);
          View now = hit(event.getX(i), event.getY(i));
          if (view instanceof TouchscreenControllerAxisView) {
            touch(view, true, event.getX(i), event.getY(i));
          } else if (glide && now != view && !(now instanceof TouchscreenControllerAxisView)) {
            // Gliding lets a finger slide from one button onto the next.
            if (view != null) {
              touch(view, false, 0.0f, 0.0f);
            }
            if (now != null) {
              touched.put(id, now);
              touch(now, true, 0.0f, 0.0f);
            } else {
              touched.remove(id);
            }
          }
        }
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP: {
        View view = touched.get(event.getPointerId(index));
        touched.remove(event.getPointerId(index));
        if (view != null) {
          touch(view, false, x, y);
        }
        return true;
      }
      case MotionEvent.ACTION_CANCEL:
        releaseAll();
        return true;
      default:
        return true;
    }
  }

  /** Light gun: touches on its buttons press them, every other touch moves the pointer. */
  public boolean handleLightGunTouch(MotionEvent event) {
    int action = event.getActionMasked();
    int index = event.getActionIndex();
    boolean onButton = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
        && hit(event.getX(index), event.getY(index)) != null;
    if (onButton || touched.size() > 0) {
      return handleTouch(event);
    }
    NativeLibrary.handlePointerEvent(action, event.getX(), event.getY());
    return true;
  }
}
