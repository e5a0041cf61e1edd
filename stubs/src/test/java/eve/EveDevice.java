// Stand-in for an EVE device, which can't be had here (see README): one device on Robolectric's
// Bluetooth shadows, playing what a run gives it. It advertises Device Information (0x180A) and
// its name to running scans, answers connectGatt on the main looper, offers the services and
// characteristics named in Constants, keeps what is written to them, and answers reads of the
// status and the survey table.
package eve;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quavorio.evpa.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EveDevice {
  private static final int GATT_ERROR = 133;

  private final BluetoothManager manager;
  private final BluetoothDevice device;
  private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
  private final Map<UUID, List<byte[]>> written = new HashMap<>();
  private BluetoothGatt gatt;
  private byte status;
  private byte[] surveyTable = new byte[0];
  private int surveyRead;
  private boolean refuseConnection;
  private boolean failNextOperation;
  private boolean failDiscovery;

  public EveDevice(String name, String address) {
    manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    device = manager.getAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(this::connect);
    offer(Constants.DEVICE_INFORMATION_SERVICE, Constants.MFGR_NAME_CHARACTERISTIC, Constants.MODEL_NUMBER_CHARACTERISTIC,
        Constants.SERIAL_NUMBER_CHARACTERISTIC, Constants.FIRMWARE_REV_CHARACTERISTIC);
    offer(Constants.SURVEY_SERVICE, Constants.SURVEY_RESULT_CHARACTERISTIC);
    offer(Constants.DATETIME_TIMEZONE_SERVICE, Constants.DATE_TIME_CHARACTERISTIC, Constants.TIMEZONE_CHARACTERISTIC);
    offer(Constants.AP_INFO_SERVICE, Constants.WPA_CHARACTERISTIC, Constants.CA_CHARACTERISTIC, Constants.USR_CHARACTERISTIC,
        Constants.PRIVATE_KEY_CHARACTERISTIC);
    offer(Constants.CONTROL_SERVICE, Constants.STATUS_CHARACTERISTIC, Constants.CONTROL_CHARACTERISTIC);
    offer(Constants.CUSTOM_DASHBOARD_SERVICE, Constants.DASHBOARD_URL_CHARACTERISTIC, Constants.DASHBOARD_CERT_CHARACTERISTIC,
        Constants.DASHBOARD_PASSWORD_CHARACTERISTIC, Constants.PROPERTY_ID_CHARACTERISTIC);
  }

  private void offer(UUID serviceId, UUID... characteristicIds) {
    BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (UUID id : characteristicIds) {
      BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id,
          BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
          BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
      characteristic.setValue(new byte[0]);
      service.addCharacteristic(characteristic);
    }
    services.put(serviceId, service);
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  /** Offers no such service from the next connection on. */
  public void removeService(UUID serviceId) {
    services.remove(serviceId);
  }

  public void setStatus(int status) {
    this.status = (byte) status;
  }

  /** The table that reads of the survey characteristic give, 512 bytes a read. */
  public void setSurveyTable(String table) {
    surveyTable = table.getBytes();
    surveyRead = 0;
  }

  public void refuseConnection() {
    refuseConnection = true;
  }

  public void failNextOperation() {
    failNextOperation = true;
  }

  public void failDiscovery() {
    failDiscovery = true;
  }

  /** Sends the advertisement to each running scan. */
  public void advertise() {
    byte[] name = device.getName().getBytes();
    byte[] record = new byte[6 + name.length];
    record[0] = 3;
    record[1] = 0x03; // complete list of 16-bit service UUIDs: 0x180A
    record[2] = 0x0A;
    record[3] = 0x18;
    record[4] = (byte) (1 + name.length);
    record[5] = 0x09; // complete local name
    System.arraycopy(name, 0, record, 6, name.length);
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime());
    BluetoothLeScanner scanner = manager.getAdapter().getBluetoothLeScanner();
    for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
  }

  /** Ends the link: the device is no longer connected, and the app hears of it. */
  public void dropLink() {
    ShadowBluetoothManager.reset();
    shadowOf(gatt).notifyDisconnection(device.getAddress());
  }

  /** Every value written to the characteristic, in order. */
  public List<byte[]> getWritten(UUID characteristicId) {
    return written.getOrDefault(characteristicId, new ArrayList<>());
  }

  /** The values written to the characteristic, joined. */
  public String getWrittenText(UUID characteristicId) {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    for (byte[] value : getWritten(characteristicId)) {
      text.write(value, 0, value.length);
    }
    return text.toString();
  }

  private int nextStatus() {
    int result = failNextOperation ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS;
    failNextOperation = false;
    return result;
  }

  private void connect(BluetoothGatt newGatt) {
    gatt = newGatt;
    BluetoothGattCallback app = shadowOf(newGatt).getGattCallback();
    for (BluetoothGattService service : services.values()) {
      shadowOf(newGatt).addDiscoverableService(service);
    }
    shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, failDiscovery ? BluetoothGatt.GATT_FAILURE : status);
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        if (c.getUuid().equals(Constants.STATUS_CHARACTERISTIC)) {
          value = new byte[] {EveDevice.this.status};
        } else if (c.getUuid().equals(Constants.SURVEY_RESULT_CHARACTERISTIC)) {
          int end = Math.min(surveyTable.length, surveyRead + 512);
          value = Arrays.copyOfRange(surveyTable, surveyRead, end);
          surveyRead = end;
        }
        c.setValue(value);
        app.onCharacteristicRead(g, c, value, nextStatus());
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        int result = nextStatus();
        if (result == BluetoothGatt.GATT_SUCCESS) {
          written.computeIfAbsent(c.getUuid(), id -> new ArrayList<>()).add(c.getValue().clone());
        }
        app.onCharacteristicWrite(g, c, result);
      }
    });
    new Handler(Looper.getMainLooper()).post(() -> {
      if (refuseConnection) {
        app.onConnectionStateChange(newGatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
      } else {
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadowOf(newGatt).notifyConnection(device.getAddress());
      }
    });
  }
}
