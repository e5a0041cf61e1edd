/*
 * Runs the launched app through the JS side that LaunchedApp sets up and checks three things: the
 * native modules the host registers and BLEModule's event-name constants, the JSON that a native
 * log reaches JS as, and the fixed answers and status sequence that BLEModule gives once the build
 * fingerprint is set to a generic emulator one.
 */
package com.quavorio.evpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends LaunchedApp {

  @Test
  public void startRegistersBothModulesAndTheEventNames() {
    List<String> names = new ArrayList<>();
    Map<String, Object> constants = null;
    for (NativeModule module : activity.getReactContext().getNativeModules()) {
      names.add(module.getName());
      if (module instanceof BLEModule) {
        constants = ((BLEModule) module).getConstants();
      }
    }
    // The names follow registration order, because ReactContext keeps modules in a LinkedHashMap
    // and MainApplication lists BLEPackage before LogPackage.
    assertEquals(Arrays.asList("BLEModule", "LogModule"), names);
    assertEquals("FoundNewDevice", constants.get("FoundNewDevice"));
    assertEquals("DeviceConnected", constants.get("DeviceConnected"));
  }

  @Test
  public void nativeLogReachesJsAsLogInfoJson() throws Exception {
    js.call("BLEModule", "stopScan");
    // Takes the first newLog event, so this holds only while launching emits none before stopScan.
    JSONObject log = new JSONObject((String) logs.get(0));
    assertEquals("DEBUG", log.getString("type"));
    assertEquals("NATIVE", log.getString("source"));
    assertEquals("stopScan", log.getString("message"));
    // Only the digit layout is checked: 17/12/2026 21:00:00 matches, and day and month order
    // aren't told apart.
    assertTrue(log.getString("date").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
  }

  @Test
  public void emulatorBuildAnswersWithSimulatedValues() {
    ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15");
    js.call("BLEModule", "startScanning");
    // The second device has no bluetoothMacAddress key because DeviceInfo.toString leaves out null
    // values.
    assertEquals(Arrays.asList("{\"modelNumber\":\"Eve\",\"serialNumber\":\"062ca\",\"bluetoothMacAddress\":\"062ca\"}",
        "{\"modelNumber\":\"Eve\",\"serialNumber\":\"055ca\"}"), foundDevices);

    assertEquals("1", js.call("BLEModule", "sendStartCode").getValue());
    // getStatus resolves an Integer on this path while sendStartCode resolved the String "1", and
    // assertEquals tells the two types apart.
    assertEquals(1, js.call("BLEModule", "getStatus").getValue());
    assertEquals(Arrays.asList("WIFI1", "WIFI2", "WIFI#3", "WIFI41"), js.call("BLEModule", "getWiFiNetworks").getValue());
    assertEquals(2, js.call("BLEModule", "getStatus").getValue());
    js.call("BLEModule", "sendCompleteCode");
    assertEquals(3, js.call("BLEModule", "getStatus").getValue());
    js.call("BLEModule", "sendTimezone", "17/12/2026 21:00:00", "Europe/Berlin");
    assertEquals(5, js.call("BLEModule", "getStatus").getValue());
    js.call("BLEModule", "sendFinalizeCode");
    assertEquals(6, js.call("BLEModule", "getStatus").getValue());

    assertEquals(Constants.WRONG_VALUE, js.call("BLEModule", "sendCertificate", "", "usr", "ca", "key").getCode());
  }
}
