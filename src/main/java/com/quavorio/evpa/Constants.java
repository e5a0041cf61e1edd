/*
 * Shared constants for the Bluetooth LE code: promise rejection codes, GATT service and
 * characteristic UUIDs and 4-byte control codes. asBytes turns a UUID into 16 boxed bytes so
 * getService can compare byte orders as lists.
 */
package com.quavorio.evpa;

import java.nio.ByteBuffer;
import java.util.UUID;

public class Constants {
  /**
   * Codes passed as the first argument to Promise.reject; DEVICE_NOT_BONDED is the one the bonding
   * timeout uses.
   */
  public static final String UNABLE_CONNECT_TO_DEVICE = "unableConnectToDevice";
  public static final String DEVICE_NOT_BONDED = "deviceNotBonded";
  public static final String WRONG_VALUE = "wrongValue";
  public static final String DEVICE_CONNECTION_ERROR = "Device Connection Error";
  public static final String NO_CHARACTERISTIC_FOUND = "noCharacteristicFound";
  public static final String WRITE_CHARACTERISTIC_ERROR = "writeCharacteristicError";
  public static final String READ_CHARACTERISTIC_ERROR = "readCharacteristicError";
  public static final String UNABLE_TO_GET_WIFI_ENDPOINTS = "unableToGetWiFiEndpoints";
  public static final String DISCOVER_SERVICES_ERROR = "discoverServicesError";
  public static final String SCAN_DEVICES_FAILED = "scanDevicesFailed";


  /**
   * Device Information service and its characteristics, built on the Bluetooth base UUID
   * 0000xxxx-0000-1000-8000-00805f9b34fb.
   */
  public static UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  public static UUID MFGR_NAME_CHARACTERISTIC = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
  public static UUID MODEL_NUMBER_CHARACTERISTIC = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
  public static UUID SERIAL_NUMBER_CHARACTERISTIC = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
  public static UUID FIRMWARE_REV_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

  /**
   * Each custom service has 00000001 as its first field, and its characteristics count up from
   * 00000002 while sharing the remaining fields.
   */
  public static UUID SURVEY_SERVICE = UUID.fromString("00000001-ef9c-454d-a0c2-fa93b5ff4c69");
  public static UUID SURVEY_RESULT_CHARACTERISTIC = UUID.fromString("00000002-ef9c-454d-a0c2-fa93b5ff4c69");

  public static UUID DATETIME_TIMEZONE_SERVICE = UUID.fromString("00000001-0700-416a-802a-1d6f29184947");
  public static UUID DATE_TIME_CHARACTERISTIC = UUID.fromString("00000002-0700-416a-802a-1d6f29184947");
  public static UUID TIMEZONE_CHARACTERISTIC = UUID.fromString("00000003-0700-416a-802a-1d6f29184947");

  public static UUID AP_INFO_SERVICE = UUID.fromString("00000001-51cb-4a0d-aaad-ac3794b024a0");
  public static UUID WPA_CHARACTERISTIC = UUID.fromString("00000002-51cb-4a0d-aaad-ac3794b024a0");
  public static UUID CA_CHARACTERISTIC = UUID.fromString("00000003-51cb-4a0d-aaad-ac3794b024a0");
  public static UUID USR_CHARACTERISTIC = UUID.fromString("00000004-51cb-4a0d-aaad-ac3794b024a0"); //Username
  public static UUID PRIVATE_KEY_CHARACTERISTIC = UUID.fromString("00000005-51cb-4a0d-aaad-ac3794b024a0");

  public static UUID CONTROL_SERVICE = UUID.fromString("00000001-ae2d-417c-886b-cb58994582c0");
  public static UUID STATUS_CHARACTERISTIC = UUID.fromString("00000002-ae2d-417c-886b-cb58994582c0");
  public static UUID CONTROL_CHARACTERISTIC = UUID.fromString("00000003-ae2d-417c-886b-cb58994582c0");

  public static UUID CUSTOM_DASHBOARD_SERVICE = UUID.fromString("00000001-ab04-11e8-b568-0800200c9a66");
  public static UUID DASHBOARD_URL_CHARACTERISTIC = UUID.fromString("00000002-ab04-11e8-b568-0800200c9a66");
  public static UUID DASHBOARD_CERT_CHARACTERISTIC = UUID.fromString("00000003-ab04-11e8-b568-0800200c9a66");
  public static UUID DASHBOARD_PASSWORD_CHARACTERISTIC = UUID.fromString("00000004-ab04-11e8-b568-0800200c9a66");
  public static UUID PROPERTY_ID_CHARACTERISTIC = UUID.fromString("00000005-ab04-11e8-b568-0800200c9a66");


  /**
   * ByteBuffer is big-endian by default, so each int becomes four bytes, most significant first.
   */
  public static byte[] START_CONTROL_CODE = ByteBuffer.allocate(4).putInt(0x7A5ACF07).array();
  public static byte[] AP_INFO_COMPLETE_CONTROL_CODE = ByteBuffer.allocate(4).putInt(0x6B80E8E3).array();
  public static byte[] FINALIZE_CONTROL_CODE = ByteBuffer.allocate(4).putInt(0xA35292C1).array();
  public static byte[] RESET_CONTROL_CODE = ByteBuffer.allocate(4).putInt(0x127B9879).array();
  public static byte[] FINISH_CONTROL_CODE = ByteBuffer.allocate(4).putInt(0x12832810).array();

  /**
   * Writes the most significant 64 bits and then the least, giving the UUID's canonical byte
   * order. The result is boxed as Byte[] so that Arrays.asList yields a list of sixteen bytes
   * rather than a one-element list holding the array.
   */
  public static Byte[] asBytes(UUID uuid) {
    ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
    bb.putLong(uuid.getMostSignificantBits());
    bb.putLong(uuid.getLeastSignificantBits());
    Byte[] idServiceByteArray = new Byte[bb.array().length];
    for (int i = 0; i < bb.array().length; i++) {
      idServiceByteArray[i] = bb.array()[i];
    }
    return idServiceByteArray;
  }
}
