/*
 * Checks three BLEModuleUtils helpers directly, without launching the app: how divideArray splits
 * a byte array, that getService finds a service whose UUID is stored with its 16 bytes reversed,
 * and that isContainsInDeviceList swaps in the newer object for an address already listed.
 */
package com.quavorio.evpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEModuleUtilsTest {

  @Test
  public void aFullLastChunkIsFollowedByAnEmptyOne() {
    // 512 bytes give one 512-byte chunk and then an empty one.
    List<byte[]> chunks = BLEModuleUtils.divideArray(new byte[512]);
    assertEquals(2, chunks.size());
    assertEquals(512, chunks.get(0).length);
    assertEquals(0, chunks.get(1).length);
  }

  @Test
  public void serviceMatchesWithItsBytesReversed() {
    Byte[] bytes = Constants.asBytes(Constants.CONTROL_SERVICE);
    ByteBuffer reversed = ByteBuffer.allocate(16);
    for (int i = 15; i >= 0; i--) {
      reversed.put(bytes[i]);
    }
    // flip sets position 0 and limit 16, so the two getLong calls read the reversed bytes as the
    // high half and then the low half of the UUID.
    reversed.flip();
    // The other service comes first, so a match can't be a plain pick of the first element.
    BluetoothGattService other = new BluetoothGattService(Constants.SURVEY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattService control = new BluetoothGattService(new UUID(reversed.getLong(), reversed.getLong()),
        BluetoothGattService.SERVICE_TYPE_PRIMARY);
    assertSame(control, BLEModuleUtils.getService(Arrays.asList(other, control), Constants.CONTROL_SERVICE));
  }

  @Test
  public void deviceListKeepsTheNewestInstanceOfAnAddress() {
    BluetoothDevice first = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
    BluetoothDevice newer = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
    List<BluetoothDevice> devices = new ArrayList<>(Arrays.asList(first));
    assertTrue(BLEModuleUtils.isContainsInDeviceList(newer, devices));
    // The newer object with the same address takes the old one's place at index 0.
    assertSame(newer, devices.get(0));
  }
}
