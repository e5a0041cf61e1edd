/*
 * Severity levels for log entries; rejectPromise logs with ERROR.
 */
package com.quavorio.evpa;

public enum  LogType {
  DEBUG,
  INFO,
  ERROR
}
