package com.quavorio.evpa;

import android.content.Intent;

import com.facebook.react.bridge.JavaScriptSide;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the app as the launcher does, in a fresh state, and listens to its events as JS does.
 */
public abstract class LaunchedApp {
  protected MainActivity activity;
  protected JavaScriptSide js;
  protected final List<Object> logs = new CopyOnWriteArrayList<>();
  protected final List<Object> foundDevices = new CopyOnWriteArrayList<>();

  @Before
  public void launch() throws Exception {
    // Static fields outlive a test in the same sandbox, as they outlive an activity in a process.
    for (String name : new String[] {"bleScanCallback", "mBluetoothLeScanner", "IS_RETRY_BLE"}) {
      Field field = BLEModule.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, name.equals("IS_RETRY_BLE") ? false : null);
    }
    BLEModuleUtils.setIsStopped(false);
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    js = activity.getReactContext().getJavaScriptSide();
    js.addListener("newLog", logs::add);
    js.addListener("FoundNewDevice", foundDevices::add);
  }
}
