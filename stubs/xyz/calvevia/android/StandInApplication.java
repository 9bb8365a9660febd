/*
 * Unlike Android's Application, whose onCreate does nothing by default, this one calls
 * ShadowNativeLibrary.reset() whenever it starts.
 */
package xyz.calvevia.android;

import android.app.Application;

/**
 * Part of the stand-in for the native emulator core: the application under Robolectric. Each test starts it afresh, as a new app process, so the core
 * stand-in and NativeLibrary's static state start empty too.
 */
public class StandInApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    ShadowNativeLibrary.reset();
  }
}
