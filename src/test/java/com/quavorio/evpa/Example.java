package com.quavorio.evpa;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: MainActivity launched as the launcher does, then the JS part: the modules
 * and BLEModule's constants, the newLog events, and a scan.
 */
@RunWith(RobolectricTestRunner.class)
public class Example extends LaunchedApp {

  @Test
  public void run() {
    for (NativeModule module : activity.getReactContext().getNativeModules()) {
      System.out.println("module " + module.getName());
      if (module instanceof BLEModule) {
        System.out.println("BLEModule constants " + ((BLEModule) module).getConstants());
      }
    }
    js.call("BLEModule", "startScanning");
    shadowOf(getMainLooper()).idle();
    System.out.println("newLog events " + logs);
    System.out.println("FoundNewDevice events " + foundDevices);
  }
}
