/*
 * Marks whether a log entry came from JavaScript or native code.
 */
package com.quavorio.evpa;

public enum LogSource {
  JS,
  NATIVE
}
