package com.quavorio.evpa;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One found device, serialized for delivery to JS.
 */
public class DeviceInfo {
  private String m_modelNumber;
  private String m_serialNumber;
  private String m_bluetoothMacAddress;

  public void setModelNumber(String modelNumber) {
    this.m_modelNumber = modelNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.m_serialNumber = serialNumber;
  }

  public void setBluetoothMacAddress(String bluetoothMacAddress) {
    this.m_bluetoothMacAddress = bluetoothMacAddress;
  }

  /**
   * The JSON of the device; keys whose value is null are left out.
   */
  @Override
  public String toString() {
    JSONObject returnObject = new JSONObject();
    try {
      returnObject.put("modelNumber", this.m_modelNumber);
      returnObject.put("serialNumber", this.m_serialNumber);
      returnObject.put("bluetoothMacAddress", this.m_bluetoothMacAddress);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return returnObject.toString();
  }
}
