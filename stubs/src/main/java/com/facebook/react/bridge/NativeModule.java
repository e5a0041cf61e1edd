// Stand-in for React Native's NativeModule, which can't run here (see README).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
