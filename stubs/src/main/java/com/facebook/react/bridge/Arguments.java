// Stand-in for React Native's Arguments, which can't run here (see README).
package com.facebook.react.bridge;

import java.util.ArrayList;

public class Arguments {
  /** A list-backed array; JS receives it as a List. */
  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  static class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    @Override
    public void pushString(String value) {
      add(value);
    }
  }
}
