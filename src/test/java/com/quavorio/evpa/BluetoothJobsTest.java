/*
 * Drives BLEModule through the JS side that LaunchedApp sets up, with the shadowed adapter
 * switched on and an EveDevice that the tests make advertise, fail chosen operations and report
 * what was written. Most tests scan, connect to the first device found, then check which
 * characteristic writes a request causes and how its promise settles. Delayed steps run only as
 * idleFor advances the main looper's clock, so checks between idle steps see intermediate states.
 * The bond tests wait in real time instead.
 */
package com.quavorio.evpa;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.facebook.react.bridge.JavaScriptSide.RecordingPromise;

import eve.EveDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest extends LaunchedApp {
  private EveDevice eve;

  @Before
  public void switchOnBluetooth() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    eve = new EveDevice("EVE_12345", "AA:BB:CC:DD:EE:01");
  }

  private RecordingPromise call(String method, Object... args) {
    return js.call("BLEModule", method, args);
  }

  private void idleFor(int seconds) {
    // Advances the main looper's clock, running each delayed task that falls due, such as retries
    // and follow-up writes.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private void connect() {
    call("startScanning");
    eve.advertise();
    RecordingPromise connected = call("connectToDeviceByIndex", 0);
    // idle runs tasks already due without moving the clock, which is enough here for the
    // connection and service discovery to settle the promise.
    shadowOf(getMainLooper()).idle();
    assertEquals("", connected.getValue());
  }

  @Test
  public void scanReportsEachEveDeviceOnce() {
    call("startScanning");
    // Scanning again stops the scan that runs.
    call("startScanning");
    assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    eve.advertise();
    new EveDevice("EVE_67890", "AA:BB:CC:DD:EE:02").advertise();
    new EveDevice("Phone_12345", "AA:BB:CC:DD:EE:03").advertise();
    eve.advertise();
    // A name like Phone_12345 is left out and a repeated advertisement adds nothing. The address
    // is derived: for EVE_12345 at AA:BB:CC:DD:EE:01 it is aa:bb:cc:d1:23:45, the first three
    // octets in lower case, then d and the five serial digits.
    assertEquals(Arrays.asList(
        "{\"modelNumber\":\"EVE\",\"serialNumber\":\"12345\",\"bluetoothMacAddress\":\"aa:bb:cc:d1:23:45\"}",
        "{\"modelNumber\":\"EVE\",\"serialNumber\":\"67890\",\"bluetoothMacAddress\":\"aa:bb:cc:d6:78:90\"}"), foundDevices);
  }

  @Test
  public void bluetoothOffAsksToEnableItAndScansOnOk() {
    call("startScanning");
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    // With BLE scanning not always available either, a disabled adapter makes the module ask for
    // enabling instead of scanning.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
    call("startScanning");
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // The result reaches BLEModule through SplashActivity and ReactContext's activity listeners;
    // the one device found afterwards shows that RESULT_OK restarted the scan.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    eve.advertise();
    assertEquals(1, foundDevices.size());
  }

  @Test
  public void stopScanResolvesOnlyAfterAScan() {
    assertEquals(Constants.WRONG_VALUE, call("stopScan").getCode());
    call("startScanning");
    RecordingPromise stopped = call("stopScan");
    // The promise settles during the call, before any looper idle, and its null code means it
    // resolved.
    assertTrue(stopped.isSettled());
    assertNull(stopped.getCode());
  }

  @Test
  public void connectResolvesAfterDiscoveryAndRejectsFailures() {
    connect();

    // Each reconnect reuses index 0 from the first scan; a discovery failure and a refused
    // connection reject with different codes.
    eve.failDiscovery();
    RecordingPromise undiscovered = call("connectToDeviceByIndex", 0);
    shadowOf(getMainLooper()).idle();
    assertEquals(Constants.DISCOVER_SERVICES_ERROR, undiscovered.getCode());

    eve.refuseConnection();
    RecordingPromise refused = call("connectToDeviceByIndex", 0);
    shadowOf(getMainLooper()).idle();
    assertEquals(Constants.UNABLE_CONNECT_TO_DEVICE, refused.getCode());
  }

  @Test
  public void statusIsReadFromTheControlService() {
    connect();
    eve.setStatus(3);
    // On a connected device the status resolves as a String, unlike the Integer of the emulator
    // path in AppTest.
    assertEquals("3", call("getStatus").getValue());

    eve = new EveDevice("EVE_67890", "AA:BB:CC:DD:EE:02");
    eve.removeService(Constants.CONTROL_SERVICE);
    call("startScanning");
    eve.advertise();
    // The rejection below relies on index 0 now being EVE_67890, so the new scan starts from an
    // empty device list.
    call("connectToDeviceByIndex", 0);
    shadowOf(getMainLooper()).idle();
    assertEquals(Constants.NO_CHARACTERISTIC_FOUND, call("getStatus").getCode());
  }

  /**
   * Header and rows share one layout: a name padded to 33 columns, then the rest, ended by the
   * platform line separator from %n.
   */
  private static final String HEADER = String.format("%-33s%s%n", "SSID", "ADDRESS  CHANNEL");

  private static String row(String name) {
    return String.format("%-33s%s%n", name, "00:11:22:33:44:55  6");
  }

  @Test
  public void surveyIsGatheredWhileTheStatusStaysOne() {
    connect();
    eve.setStatus(1);
    call("getStatus");
    StringBuilder table = new StringBuilder(HEADER);
    for (int i = 1; i <= 12; i++) {
      table.append(row("Network " + i));
    }
    eve.setSurveyTable(table.toString());
    RecordingPromise networks = call("getWiFiNetworks");
    // Nothing is asserted while the status reads 1; the list is checked only after the status
    // turns 2 and two more seconds pass.
    idleFor(1);
    eve.setStatus(2);
    idleFor(2);
    assertEquals(Arrays.asList("Network 1", "Network 2", "Network 3", "Network 4", "Network 5", "Network 6",
        "Network 7", "Network 8", "Network 9", "Network 10", "Network 11", "Network 12"), networks.getValue());

    // A row too short to hold a name ends the list.
    eve.setSurveyTable(HEADER + row("Home") + "short\n" + row("Office"));
    networks = call("getWiFiNetworks");
    // The status is still 2 from above, so one second is enough here.
    idleFor(1);
    assertEquals(Arrays.asList("Home"), networks.getValue());

    // A survey that fails leaves nothing in front of the next one.
    eve.setSurveyTable(HEADER + row("Cafe"));
    eve.setStatus(1);
    call("getStatus");
    networks = call("getWiFiNetworks");
    eve.failNextOperation();
    // Two failed reads one second apart reject the request: one failure is retried, a second is
    // not.
    idleFor(1);
    eve.failNextOperation();
    idleFor(1);
    assertEquals(Constants.READ_CHARACTERISTIC_ERROR, networks.getCode());
    eve.setSurveyTable(HEADER + row("Office"));
    networks = call("getWiFiNetworks");
    eve.setStatus(2);
    idleFor(1);
    assertEquals(Arrays.asList("Office"), networks.getValue());
  }

  @Test
  public void controlCodesAreWrittenAndAnsweredWithTheStatus() {
    connect();
    eve.setStatus(3);
    String[] methods = {"sendResetCode", "sendStartCode", "sendCompleteCode", "sendFinalizeCode", "sendFinalControlCode"};
    byte[][] codes = {Constants.RESET_CONTROL_CODE, Constants.START_CONTROL_CODE, Constants.AP_INFO_COMPLETE_CONTROL_CODE,
        Constants.FINALIZE_CONTROL_CODE, Constants.FINISH_CONTROL_CODE};
    // Each code is written during the call and in order, so the i-th control write belongs to the
    // i-th method; the promise resolves a second later with the status as a String.
    for (int i = 0; i < methods.length; i++) {
      RecordingPromise status = call(methods[i]);
      assertArrayEquals(codes[i], eve.getWritten(Constants.CONTROL_CHARACTERISTIC).get(i));
      idleFor(1);
      assertEquals("3", status.getValue());
    }

    eve.failNextOperation();
    RecordingPromise retried = call("sendResetCode");
    idleFor(2);
    // Five earlier writes plus the retried reset code make six, so the failed attempt leaves no
    // entry and one failure is retried within two seconds.
    assertEquals(6, eve.getWritten(Constants.CONTROL_CHARACTERISTIC).size());
    assertEquals("3", retried.getValue());

    eve.failNextOperation();
    RecordingPromise failed = call("sendResetCode");
    eve.failNextOperation();
    // A second failure, on the retry, rejects instead of retrying again.
    idleFor(2);
    assertEquals(Constants.WRITE_CHARACTERISTIC_ERROR, failed.getCode());
  }

  @Test
  public void timezoneIsSentBeforeTheDate() {
    connect();
    RecordingPromise sent = call("sendTimezone", "17/12/2026 21:00:00", "Europe/Berlin");
    assertEquals("Europe/Berlin", eve.getWrittenText(Constants.TIMEZONE_CHARACTERISTIC));
    // The date isn't written until the clock moves one second past the timezone write.
    assertEquals("", eve.getWrittenText(Constants.DATE_TIME_CHARACTERISTIC));
    idleFor(1);
    assertEquals("17/12/2026 21:00:00", eve.getWrittenText(Constants.DATE_TIME_CHARACTERISTIC));
    assertEquals("17/12/2026 21:00:00", sent.getValue());

    // A write that fails twice leaves nothing queued for the next request.
    eve.failNextOperation();
    RecordingPromise failed = call("sendTimezone", "18/12/2026 08:00:00", "Europe/Paris");
    eve.failNextOperation();
    idleFor(2);
    assertEquals(Constants.WRITE_CHARACTERISTIC_ERROR, failed.getCode());
    sent = call("sendTimezone", "18/12/2026 09:00:00", "Europe/Lisbon");
    idleFor(2);
    // getWrittenText joins every write: Paris never landed because both attempts failed, so Berlin
    // is followed directly by Lisbon.
    assertEquals("Europe/BerlinEurope/Lisbon", eve.getWrittenText(Constants.TIMEZONE_CHARACTERISTIC));
    assertEquals("18/12/2026 09:00:00", sent.getValue());
  }

  @Test
  public void certificatesAreWrittenWholeThenCompleted() {
    connect();
    eve.setStatus(5);
    // 110 lines of 10 characters make 1100 bytes, more than one 512-byte chunk, yet each
    // characteristic must read back the whole text.
    String caCert = String.join("", Collections.nCopies(110, "CA-CERT-0\n"));
    RecordingPromise sent = call("sendCertificate", "network={ssid=\"Home\"}", "user-cert", caCert, "private-key");
    idleFor(10);
    assertEquals("network={ssid=\"Home\"}", eve.getWrittenText(Constants.WPA_CHARACTERISTIC));
    assertEquals(caCert, eve.getWrittenText(Constants.CA_CHARACTERISTIC));
    assertEquals("user-cert", eve.getWrittenText(Constants.USR_CHARACTERISTIC));
    assertEquals("private-key", eve.getWrittenText(Constants.PRIVATE_KEY_CHARACTERISTIC));
    // After the certificates the first control write is the AP-info-complete code, and the request
    // resolves with the device's status "5".
    assertArrayEquals(Constants.AP_INFO_COMPLETE_CONTROL_CODE, eve.getWritten(Constants.CONTROL_CHARACTERISTIC).get(0));
    assertEquals("5", sent.getValue());
  }

  @Test
  public void dashboardSettingsAreWritten() {
    connect();
    eve.setStatus(5);
    RecordingPromise sent = call("sendDashboardSettings", "https://dashboard", "dashboard-cert", "secret", "property-7");
    idleFor(5);
    assertEquals("property-7", eve.getWrittenText(Constants.PROPERTY_ID_CHARACTERISTIC));
    assertEquals("https://dashboard", eve.getWrittenText(Constants.DASHBOARD_URL_CHARACTERISTIC));
    assertEquals("dashboard-cert", eve.getWrittenText(Constants.DASHBOARD_CERT_CHARACTERISTIC));
    assertEquals("secret", eve.getWrittenText(Constants.DASHBOARD_PASSWORD_CHARACTERISTIC));
    assertEquals("5", sent.getValue());
  }

  @Test
  public void dashboardSettingsWithAnEmptyValueSendNothing() {
    connect();
    RecordingPromise sent = call("sendDashboardSettings", "https://dashboard", "", "secret", "property-7");
    idleFor(5);
    // One empty value rejects the whole request, and not even the values before it are written.
    assertEquals(Constants.WRONG_VALUE, sent.getCode());
    assertEquals("", eve.getWrittenText(Constants.PROPERTY_ID_CHARACTERISTIC));
    assertEquals("", eve.getWrittenText(Constants.DASHBOARD_URL_CHARACTERISTIC));
  }

  @Test
  public void queuedWritesAreSentAfterAReconnect() {
    connect();
    eve.dropLink();
    // The call comes after the link drops, so the writes wait until the module reconnects.
    RecordingPromise sent = call("sendTimezone", "17/12/2026 21:00:00", "Europe/Berlin");
    shadowOf(getMainLooper()).idle();
    idleFor(1);
    assertEquals("Europe/Berlin", eve.getWrittenText(Constants.TIMEZONE_CHARACTERISTIC));
    assertEquals("17/12/2026 21:00:00", eve.getWrittenText(Constants.DATE_TIME_CHARACTERISTIC));
    assertEquals("17/12/2026 21:00:00", sent.getValue());
    // The GATT of the dropped link is closed, so the reconnect opened a new one.
    assertTrue(shadowOf(shadowOf(eve.getDevice()).getBluetoothGatts().get(0)).isClosed());
  }

  private void bondState(int state) {
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, eve.getDevice()).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void lostBondRejectsAfterTwoSeconds() throws Exception {
    connect();
    RecordingPromise pending = call("sendResetCode");
    bondState(BluetoothDevice.BOND_NONE);
    assertNull(pending.getCode());
    // Polls real time for up to five seconds, because the two-second bond timeout doesn't run on
    // the main looper that idleFor drives.
    for (int i = 0; i < 50 && !pending.isSettled(); i++) {
      Thread.sleep(100);
    }
    assertEquals(Constants.DEVICE_NOT_BONDED, pending.getCode());
  }

  @Test
  public void bondRegainedInTimeReconnectsAndRejectsNothing() throws Exception {
    connect();
    RecordingPromise pending = call("sendResetCode");
    bondState(BluetoothDevice.BOND_NONE);
    bondState(BluetoothDevice.BOND_BONDED);
    // Half a second past the two-second timeout, the pending request is still open.
    Thread.sleep(2500);
    assertNull(pending.getCode());
    assertEquals(2, shadowOf(eve.getDevice()).getBluetoothGatts().size());
    assertTrue(shadowOf(shadowOf(eve.getDevice()).getBluetoothGatts().get(0)).isClosed());
  }
}
