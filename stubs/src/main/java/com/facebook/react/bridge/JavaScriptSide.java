// Stand-in for the app's JavaScript side of React Native's bridge, which can't run here (see
// README). JS adds event listeners and calls the modules' @ReactMethods; nothing else.
package com.facebook.react.bridge;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class JavaScriptSide implements DeviceEventManagerModule.RCTDeviceEventEmitter {
  private final ReactContext reactContext;
  private final List<BiConsumer<String, Object>> listeners = new CopyOnWriteArrayList<>();

  JavaScriptSide(ReactContext reactContext) {
    this.reactContext = reactContext;
  }

  /** Hands each event of that name to the listener, with its data. */
  public void addListener(String eventName, Consumer<Object> listener) {
    listeners.add((name, data) -> {
      if (name.equals(eventName)) {
        listener.accept(data);
      }
    });
  }

  @Override
  public void emit(String eventName, Object data) {
    for (BiConsumer<String, Object> listener : listeners) {
      listener.accept(eventName, data);
    }
  }

  /**
   * Calls a module's @ReactMethod by name, as the bridge does. A method whose last parameter is
   * a Promise gets a new RecordingPromise, which is returned; otherwise null is returned.
   */
  public RecordingPromise call(String moduleName, String methodName, Object... args) {
    NativeModule module = reactContext.getNativeModule(moduleName);
    if (module == null) {
      throw new IllegalArgumentException("No native module " + moduleName);
    }
    for (Method method : module.getClass().getDeclaredMethods()) {
      if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
        continue;
      }
      Class<?>[] types = method.getParameterTypes();
      RecordingPromise promise = null;
      Object[] arguments = args;
      if (types.length > 0 && types[types.length - 1] == Promise.class) {
        promise = new RecordingPromise();
        arguments = Arrays.copyOf(args, args.length + 1);
        arguments[args.length] = promise;
      }
      method.setAccessible(true);
      try {
        method.invoke(module, arguments);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      } catch (InvocationTargetException e) {
        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
      }
      return promise;
    }
    throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
  }

  /** Records how the native side settled it: the first settlement counts, as in JS. */
  public static class RecordingPromise implements Promise {
    private boolean settled;
    private Object value;
    private String code;

    @Override
    public synchronized void resolve(Object value) {
      if (!settled) {
        settled = true;
        this.value = value;
      }
    }

    @Override
    public synchronized void reject(String code, String message) {
      if (!settled) {
        settled = true;
        this.code = code;
      }
    }

    public synchronized boolean isSettled() {
      return settled;
    }

    public synchronized Object getValue() {
      return value;
    }

    /** The rejection's code, or null while not rejected. */
    public synchronized String getCode() {
      return code;
    }
  }
}
