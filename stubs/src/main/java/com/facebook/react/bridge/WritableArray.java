// Stand-in for React Native's WritableArray, which can't run here (see README).
package com.facebook.react.bridge;

public interface WritableArray {
  void pushString(String value);
}
