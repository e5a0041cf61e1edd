// Stand-in for React Native's DeviceEventManagerModule, which can't run here (see README).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  /** The JS module that hands native events to the listeners that JS added. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
