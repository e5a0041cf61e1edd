/*
 * Static helpers for the Bluetooth LE module: splitting a string into 512-byte chunks queued as
 * characteristic writes, finding GATT services by UUID, keeping one device per address, and
 * rejecting promises with a JSON payload that also goes to the JS log through
 * LogModule.newLogFromNative. setTimeout and setIsStopped share the isStopped flag: the caller
 * starts the returned thread and calls setIsStopped(true) within 2000 ms to cancel its bonding
 * rejection.
 */
package com.quavorio.evpa;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.facebook.react.bridge.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BLEModuleUtils {
  private static final String BLEModuleLog = "BLEModuleLog";
  private static final Integer CHUNK_SIZE = 512;
  private static final Integer BOND_ERROR_DELAY = 2000;
  /**
   * Atomic because the caller's thread sets it while a sleeping timeout thread reads it.
   */
  static private AtomicBoolean isStopped = new AtomicBoolean(false);


  /**
   * Sums the lengths, then copies each array at a running offset: [1,2] and [3] give length 3,
   * with [3] copied at offset 2.
   */
  public static byte[] concatByteArrays(final byte[]... input) {
    int len = 0;
    for (int i = 0; i < input.length; i++) {
      len = len + input[i].length;
    }
    byte[] r = new byte[len];
    len = 0;
    for (int i = 0; i < input.length; i++) {
      System.arraycopy(input[i], 0, r, len, input[i].length);
      len = len + input[i].length;
    }
    return r;
  }

  /**
   * The rejection message is JSON text holding the throwable's message or an empty string, params
   * and status. A JSONException is only logged and the rejection still happens. With a null
   * promise only the logging runs.
   */
  public static void rejectPromise(String code, String params, final Throwable exp, final Promise respPromise, LogModule logModule, Integer currentStatus) {
    Log.d(BLEModuleLog, "rejectPromise " + code);
    LogModule.newLogFromNative(LogType.ERROR, "rejectPromise " + code + " params " + params);
    JSONObject rejectJSONObject = new JSONObject();
    try {
      rejectJSONObject.put("stackTrace", exp!= null ? exp.getMessage() : "");
      rejectJSONObject.put("params", params);
      rejectJSONObject.put("status", currentStatus);
      Log.d(BLEModuleLog, " putRejectJSONObject " + rejectJSONObject);
    } catch (JSONException e) {
      Log.d(BLEModuleLog, "putRejectJSONObject " + e.getMessage());
    }
    if (respPromise != null) {
      Log.d(BLEModuleLog, "Send rejected promise");
      respPromise.reject(code, rejectJSONObject.toString());
    }
  }

  /**
   * 700 bytes give slices of 512 and 188; 1024 bytes give 512, 512 and an empty slice from the
   * step below; an empty source gives an empty list.
   */
  public static List<byte[]> divideArray(byte[] source) {
    List<byte[]> result = new ArrayList<byte[]>();
    int start = 0;
    while (start < source.length) {
      int end = Math.min(source.length, start + CHUNK_SIZE);
      result.add(Arrays.copyOfRange(source, start, end));
      start += CHUNK_SIZE;
    }
    // Append an empty chunk when the last one is full
    if (result.size() > 0) {
      byte[] lastArray = result.get(result.size() - 1);
      if (lastArray.length == CHUNK_SIZE) {
        result.add(new byte[0]);
      }
    }
    return result;
  }

  /**
   * Returns the first matching service in list order, or null when none matches.
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public static BluetoothGattService getService(List<BluetoothGattService> bluetoothGattServicesList, UUID serviceId) {
    BluetoothGattService returnService = null;
    for (BluetoothGattService service : bluetoothGattServicesList) {
      // Match the UUID as given or with its bytes in reverse order
      Byte[] idServiceByteArray = Constants.asBytes(service.getUuid());
      // The list wraps the fresh array from asBytes, so reversing it changes only that copy.
      List byteList = Arrays.asList(idServiceByteArray);
      Collections.reverse(byteList);
      if (service.getUuid().equals(serviceId) || (byteList.equals(Arrays.asList(Constants.asBytes(serviceId))))) {
        returnService = service;
        break;
      }
    }
    return returnService;
  }

  /**
   * Matches by address; with duplicate addresses the last match wins. That entry is replaced by
   * the given object when it is a different instance, so the list keeps the newest
   * BluetoothDevice.
   */
  public static boolean isContainsInDeviceList(final BluetoothDevice device, List<BluetoothDevice> deviceList) {
    boolean isExist = false;
    Integer index = -1;
    for (int i = 0; i < deviceList.size(); i++) {
      final BluetoothDevice deviceInList = deviceList.get(i);
      if (deviceInList.getAddress().equals(device.getAddress())) {
        isExist = true;
        index = i;
      }
    }
    if (isExist && index != -1 && deviceList.get(index) != device) {
      deviceList.set(index, device);
    }
    return isExist;
  }

  /**
   * lookingAt checks only the start of the name against three character classes, so 'EVE-01' and
   * 'vie2' match but 'xEVE' does not.
   */
  public static boolean isEVEDeviceName(final String deviceName) {
    Pattern p = Pattern.compile("^[E,e, V, v][V,v, I, i][E,e]");
    Matcher m = p.matcher(deviceName);
    return m.lookingAt();
  }

  /**
   * The first chunk goes into targetCharacteristic itself and each later one into a new
   * characteristic with the same UUID, properties and permissions, so requestList gains one entry
   * per chunk in order. An empty string adds nothing.
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public static void addCharacteristicToRequestList(String propertyValue, BluetoothGattCharacteristic targetCharacteristic, List<BluetoothGattCharacteristic> requestList) {
    // getBytes uses the platform default charset, so the 512 limit counts encoded bytes, not
    // characters.
    List<byte[]> dividedParts = BLEModuleUtils.divideArray(propertyValue.getBytes());
    for (int i = 0; i < dividedParts.size(); i++) {
      if (i == 0) {
        targetCharacteristic.setValue(dividedParts.get(i));
        requestList.add(targetCharacteristic);
      } else {
        BluetoothGattCharacteristic tempCharacteristic = new BluetoothGattCharacteristic(targetCharacteristic.getUuid(), targetCharacteristic.getProperties(), targetCharacteristic.getPermissions());
        tempCharacteristic.setValue(dividedParts.get(i));
        requestList.add(tempCharacteristic);
      }
    }
  }

  /**
   * True when any Build field carries a common emulator marker.
   */
  public static boolean isEmulator() {
    return Build.FINGERPRINT.startsWith("generic")
      || Build.FINGERPRINT.startsWith("unknown")
      || Build.MODEL.contains("google_sdk")
      || Build.MODEL.contains("Emulator")
      || Build.MODEL.contains("Android SDK built for x86")
      || Build.MANUFACTURER.contains("Genymotion")
      || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
      || "google_sdk".equals(Build.PRODUCT);
  }

  public static void setIsStopped(boolean isStop) {
    isStopped.set(isStop);
  }

  /**
   * The returned thread is not started, so the caller must start it. After 2000 ms it rejects with
   * DEVICE_NOT_BONDED unless setIsStopped(true) was called. The flag is shared by all threads and
   * reset by the thread that sees it, so one stop cancels one pending timeout. An interrupt also
   * rejects.
   */
  static public Thread setTimeout(Promise promise, LogModule logModule, Integer currentStatus) {
    return new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Log.d(BLEModuleLog, "Start reject bonding thread");
          Thread.sleep(BOND_ERROR_DELAY);
          if (isStopped.get()) {
            Log.d(BLEModuleLog, "Thread was stopped");
            BLEModuleUtils.setIsStopped(false);
          } else {
            BLEModuleUtils.rejectPromise(Constants.DEVICE_NOT_BONDED, "", null, promise, logModule, currentStatus);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
          BLEModuleUtils.rejectPromise(Constants.DEVICE_NOT_BONDED, "", null, promise, logModule, currentStatus);
        }
      }
    });
  }
}
