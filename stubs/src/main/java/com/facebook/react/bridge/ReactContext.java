// Stand-in for React Native's ReactContext, which can't run here (see README): it keeps the
// modules that the host created, the host's listeners and current activity, and the JS side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private final JavaScriptSide javaScriptSide = new JavaScriptSide(this);
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /** Only the JS side's RCTDeviceEventEmitter is served. */
  public <T> T getJSModule(Class<T> jsInterface) {
    // Only JavaScriptSide is served, so other interfaces fail the cast, unlike React Native, which
    // returns a proxy for any JS module.
    return jsInterface.cast(javaScriptSide);
  }

  public JavaScriptSide getJavaScriptSide() {
    return javaScriptSide;
  }

  public void addNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      nativeModules.put(module.getName(), module);
    }
  }

  public Collection<NativeModule> getNativeModules() {
    return nativeModules.values();
  }

  NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    // A listener added while resumed is only stored here; React Native also calls its onHostResume
    // at once.
    lifecycleEventListeners.add(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostDestroy();
    }
    currentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
