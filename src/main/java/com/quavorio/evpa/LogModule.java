/*
 * Native module named LogModule that forwards native log lines to JavaScript as newLog events.
 * Each event carries LogInfo JSON text stamped with local time as dd/MM/yyyy HH:mm:ss.
 */
package com.quavorio.evpa;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogModule extends ReactContextBaseJavaModule {
  /**
   * Static so newLogFromNative works without an instance. It is set only by the constructor, so
   * logging before any LogModule exists fails on a null context.
   */
  private static ReactApplicationContext mReactContext = null;

  public LogModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
  }

  @Override
  public String getName() {
    return "LogModule";
  }

  public static void newLogFromNative(LogType logType, String message) {
    Date date = new Date(System.currentTimeMillis());
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    String dateAndTime = dateFormat.format(date);
    LogInfo logInfo = new LogInfo(dateAndTime, LogSource.NATIVE, logType, message);
    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit("newLog", logInfo.getJson().toString());
  }
}
