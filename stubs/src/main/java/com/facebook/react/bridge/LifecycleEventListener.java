// Stand-in for React Native's LifecycleEventListener, which can't run here (see README).
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
