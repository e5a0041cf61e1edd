/*
 * React Native bridge module that finds nearby BLE devices advertising the device-information
 * service, connects to one, and configures it by writing and reading GATT characteristics. When
 * BLEModuleUtils.isEmulator() is true, it returns canned answers instead. Each JS-facing method
 * parks its promise in the single respPromise slot and starts one GATT operation, and the
 * asynchronous BluetoothGattCallback later resolves or rejects that slot. Multi-value writes go
 * through requestList, which the write callback drains one entry per delay. Final writes and
 * survey reads chain into status reads, so one promise can span several round trips, and a new
 * call before it settles replaces it.
 */
package com.quavorio.evpa;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BLEModule extends ReactContextBaseJavaModule {
    private final static String BLEModuleLog = "BLEModuleLog";
    /**
     * Event name emitted to JS once per newly found device, and exported to JS by getConstants.
     */
    private static final String FOUND_NEW_DEVICE = "FoundNewDevice";
    /**
     * Exported like FOUND_NEW_DEVICE, but when passed to sendEvent it resolves the pending promise
     * instead of being emitted, which is how onServicesDiscovered ends connectToDeviceByIndex.
     */
    private final static String DEVICE_CONNECTED = "DeviceConnected";
    private final static String ERROR = "ERROR";


    /**
     * Status value at which the buffered survey table is parsed and returned;
     * readCharacteristicFromList treats one less (1), seen twice in a row, as the state in which
     * the survey characteristic is read again.
     */
    private static final Integer SURVEY_RESULT_STATUS = 2;
    /**
     * Milliseconds the callbacks wait, via a main-looper Handler, before each chained read, write,
     * retry or status poll.
     */
    private static final Integer DELAY_FOR_BLE_CHARACTERISTIC = 1000;
    /**
     * Static flag shared by reads and writes: false means the next failure is retried once after
     * the delay, true means that retry is in flight and another failure rejects the promise. Any
     * successful read or write clears it.
     */
    private static boolean IS_RETRY_BLE = false;


    private BluetoothAdapter mAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Static and assigned only in scanningDevices, so connectToDeviceByIndex, stopScan and
     * onServicesDiscovered rely on a real scan having run first.
     */
    private static BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Set only when a connection reaches STATE_CONNECTED; the request methods and the bond
     * receiver reconnect to this device when the link is down.
     */
    private BluetoothDevice activeDevice;
    private BluetoothManager btManager;
    private ReactApplicationContext mReactContext;

    /**
     * Single pending JS promise. Each request method overwrites it, and whichever callback ends
     * the operation settles it and sets it to null, so a later callback for the same operation has
     * nothing left to settle.
     */
    private Promise respPromise;
    /**
     * Status reported by the emulator branches; the code-sending methods, sendTimezone,
     * sendCertificate and getWiFiNetworks set it to mimic device progress.
     */
    private int emulatorStatus = 0;
    /**
     * Last status read from the device, kept so readCharacteristicFromList can tell a repeated
     * status from a changed one; it is also handed to every rejectPromise call.
     */
    private Integer currentStatus = 0;

    /**
     * Characteristics still to write, in order; index 0 is the one being written or about to be,
     * and onCharacteristicWrite removes entries as they succeed.
     */
    private ArrayList<BluetoothGattCharacteristic> requestList = new ArrayList<>();
    private ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<>();
    /**
     * Devices already reported to JS, in event order; connectToDeviceByIndex indexes into it, so
     * index 0 is the first FoundNewDevice event of the current scan.
     */
    private ArrayList<BluetoothDevice> devicesList;
    private boolean isReading = false;
    /**
     * Collects survey chunks across repeated reads until the status reaches SURVEY_RESULT_STATUS.
     */
    private byte[] surveyByteArray = new byte[0];
    /**
     * Null until scanningDevices first runs; stopScan rejects in that case.
     */
    private static ScanCallback bleScanCallback;
    private LogModule logModule ;

    @Override
    public String getName() {
        return "BLEModule";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Lets JS read the event names, for example to subscribe to FoundNewDevice.
        final Map<String, Object> constants = new HashMap<>();
        constants.put(FOUND_NEW_DEVICE, FOUND_NEW_DEVICE);
        constants.put(DEVICE_CONNECTED, DEVICE_CONNECTED);
        return constants;
    }

    public BLEModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        logModule =  new LogModule(mReactContext);
        devicesList = new ArrayList<>();
        // Bond-state and pairing intents drive mReceiver. Priority 999 ranks this receiver high
        // among receivers of the pairing broadcast.
        IntentFilter pairingRequestFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST );
        pairingRequestFilter.setPriority(999);
        mReactContext.registerReceiver(mReceiver, pairingRequestFilter);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mReactContext.registerReceiver(mReceiver, filter);
        mReactContext.addLifecycleEventListener(new LifecycleEventListener() {
            @Override
            public void onHostResume() {}

            @Override
            public void onHostPause() { }

            @Override
            public void onHostDestroy() {
                // The same receiver was registered for both filters, so this one call removes both
                // registrations.
                mReactContext.unregisterReceiver(mReceiver);
            }
        });
    }

    /**
     * Routes by name, ignoring case. Only FOUND_NEW_DEVICE reaches the JS event emitter; any other
     * name resolves the pending promise with params.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           String params) {
        if (eventName.equalsIgnoreCase(FOUND_NEW_DEVICE)) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }else {
            sendEvent(params);
        }
    }

    /**
     * Turns the accumulated survey bytes into a list of network names, resolves the pending
     * promise with it, and empties the buffer.
     */
    private void sendEvent(byte[] params) {
        WritableArray wifiResponse = Arguments.createArray();
        Log.d(BLEModuleLog, "sendEventWithWIFINetwork");
        try {
            // new String uses the platform default charset. Row 0 is a header whose first 'A'
            // marks where the address column starts, and each later row's name is its text before
            // the character preceding that column. Example: header "SSID    ADDRESS" puts 'A' at
            // 8, so row "Home    00:11" gives substring(0,7) = "Home   ", which is trimmed to
            // "Home".
            String[] tableRows = (new String(params)).split("\n");
            int addressIndex = tableRows[0].indexOf("A");

            for(int i = 1;i < tableRows.length; i++) {
                String wifiName = tableRows[i].substring(0,addressIndex-1);
                // Rows whose name part is empty are skipped, and the regex strips trailing
                // whitespace only.
                if(!wifiName.isEmpty()) {
                    wifiResponse.pushString(wifiName.replaceAll("\\s+$", ""));
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            Log.d(BLEModuleLog, "StringIndexOutOfBoundsException for wifi networks");
        } catch(Exception exp) {
            logModule.newLogFromNative(LogType.ERROR, "unableToGetWiFiEndpoints " + wifiResponse.toString() + " "  +exp.getMessage());
            BLEModuleUtils.rejectPromise(Constants.UNABLE_TO_GET_WIFI_ENDPOINTS, wifiResponse.toString(), exp, respPromise,logModule,currentStatus);
            respPromise = null;
            surveyByteArray = new byte[0];
        }

        if (respPromise != null) {
            respPromise.resolve(wifiResponse);
            respPromise = null;
            surveyByteArray = new byte[0];
        }
    }

    /**
     * Resolves the pending promise once; a second response for the same operation is only logged.
     */
    private void sendEvent(String response) {
        if (respPromise != null) {
            respPromise.resolve(response);
            respPromise = null;
        } else {
            Log.d(BLEModuleLog, "Promise already resolved");
        }
    }

    /**
     * Results arrive as FoundNewDevice events rather than through a promise. Clearing respPromise
     * detaches any earlier operation's promise from this scan.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @ReactMethod
    public void startScanning() {
        Log.d(BLEModuleLog, "Scanning");
        logModule.newLogFromNative(LogType.INFO,"Scanning");
        discoveredDevices = new ArrayList<>();
        devicesList = new ArrayList<>();
        respPromise = null;
        if (BLEModuleUtils.isEmulator()) {
            // The emulator emits two fixed devices; the second has no Bluetooth address set.
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setModelNumber("Eve");
            deviceInfo.setSerialNumber("062ca");
            deviceInfo.setBluetoothMacAddress("062ca");
            sendEvent(mReactContext, FOUND_NEW_DEVICE, deviceInfo.toString());
            DeviceInfo deviceInfo1 = new DeviceInfo();
            deviceInfo1.setModelNumber("Eve");
            deviceInfo1.setSerialNumber("055ca");
            sendEvent(mReactContext, FOUND_NEW_DEVICE, deviceInfo1.toString());
        } else {
            scanningDevices();
        }
    }

    /**
     * The promise settles only after service discovery. onServicesDiscovered finds requestList
     * empty and resolves with "", while connection or discovery failures reject. Needs a prior
     * non-emulator scan, since both the scanner and devicesList come from scanningDevices.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @ReactMethod
    public void connectToDeviceByIndex(int index, Promise promise) {
        Log.d(BLEModuleLog, "connectToDeviceByIndex");
        logModule.newLogFromNative(LogType.DEBUG,"Connect to device");
        respPromise = promise;
        if (BLEModuleUtils.isEmulator()) {
            promise.resolve(null);
        } else {
            // Flushes pending results but leaves the scan running; stopScan or the next
            // scanningDevices call stops it.
            mBluetoothLeScanner.flushPendingScanResults(bleScanCallback);
            // The index follows FoundNewDevice event order; an index outside devicesList makes
            // ArrayList.get throw IndexOutOfBoundsException.
            mBluetoothGatt = connectToDevice(mReactContext.getApplicationContext(), devicesList.get(index));
        }
    }

    /**
     * Rejects with WRONG_VALUE unless all four values are non-empty. Otherwise four values are
     * queued for writing, and the final successful write schedules a status read whose result
     * settles the promise.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @ReactMethod
    public void sendDashboardSettings(String dashboardUrl, String dashboardCert, String dashboardPassword, String propertyId, Promise promise) {
        Log.d(BLEModuleLog, "sendDashboardSettings");
        Log.d(BLEModuleLog, "dashboardUrl " + dashboardUrl);
        Log.d(BLEModuleLog, "dashboardCert " + dashboardCert);
        Log.d(BLEModuleLog, "dashboardPassword set: " + (dashboardPassword != null && !dashboardPassword.isEmpty()));
        Log.d(BLEModuleLog, "propertyId " + propertyId);
        logModule.newLogFromNative(LogType.DEBUG,"sendDashboardSettings");

        respPromise = promise;
        if (dashboardUrl == null || dashboardUrl.isEmpty() ||
                dashboardCert == null || dashboardCert.isEmpty() ||
                dashboardPassword == null || dashboardPassword.isEmpty() ||
                propertyId == null || propertyId.isEmpty()) {
            BLEModuleUtils.rejectPromise(Constants.WRONG_VALUE, "All parameters required", null,respPromise,logModule,currentStatus);
            respPromise = null;
            return;
        }

        if (BLEModuleUtils.isEmulator()) {
            promise.resolve(null);
            respPromise = null;
        } else {
            setupDashboardSettings(dashboardUrl, dashboardCert, dashboardPassword, propertyId);
        }
    }

    /**
     * Returns false until a connection has reached STATE_CONNECTED, because only
     * onConnectionStateChange sets activeDevice; the && then keeps btManager from being queried.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isConnectedToDevice() {
        // btManager is assigned only in scanningDevices, so this check needs a scan to have run
        // first.
        return ((activeDevice != null) && (BluetoothProfile.STATE_CONNECTED == btManager.getConnectionState(activeDevice, BluetoothProfile.GATT)));
    }

    /**
     * The order of the addCharacteristicToRequestList calls is the write order: property id, URL,
     * certificate, password. Only the head is written here, and onCharacteristicWrite advances
     * through the rest.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setupDashboardSettings(String dashboardUrl, String dashboardCert, String dashboardPassword, String propertyId) {
        try {
            List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
            BluetoothGattService currentService = BLEModuleUtils.getService(gattServices, Constants.CUSTOM_DASHBOARD_SERVICE);
            BLEModuleUtils.addCharacteristicToRequestList(propertyId, currentService.getCharacteristic(Constants.PROPERTY_ID_CHARACTERISTIC), requestList);
            BLEModuleUtils.addCharacteristicToRequestList(dashboardUrl, currentService.getCharacteristic(Constants.DASHBOARD_URL_CHARACTERISTIC), requestList);
            BLEModuleUtils.addCharacteristicToRequestList(dashboardCert, currentService.getCharacteristic(Constants.DASHBOARD_CERT_CHARACTERISTIC), requestList);
            BLEModuleUtils.addCharacteristicToRequestList(dashboardPassword, currentService.getCharacteristic(Constants.DASHBOARD_PASSWORD_CHARACTERISTIC), requestList);
            // When the link is down, this reconnects instead of writing and leaves the queue in
            // place; onServicesDiscovered on the new connection then writes its head.
            if (isConnectedToDevice()) {
                mBluetoothGatt.writeCharacteristic(requestList.get(0));
            } else {
                logModule.newLogFromNative(LogType.ERROR,"Device Connection Error");
                mBluetoothGatt = connectToDevice(mReactContext.getApplicationContext(), activeDevice);
            }
        } catch (Exception exp) {
            Log.d(BLEModuleLog, "noCharacteristicFound " + Constants.CUSTOM_DASHBOARD_SERVICE.toString() + " " + exp);
            BLEModuleUtils.rejectPromise(Constants.NO_CHARACTERISTIC_FOUND, Constants.CUSTOM_DASHBOARD_SERVICE.toString(),exp,respPromise,logModule,currentStatus);
            respPromise = null;

        }
    }

    /**
     * Reads the status characteristic, and readCharacteristicFromList turns its first byte into
     * the answer. It is also called internally with respPromise after final writes and survey
     * reads, which keeps the caller's original promise pending across that extra round trip.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @ReactMethod
    public void getStatus(Promise promise) {
        Log.d(BLEModuleLog, "getStatus");
        logModule.newLogFromNative(LogType.DEBUG,"getStatus");
        respPromise = promise;

        if (!BLEModuleUtils.isEmulator()) {
            try {
                List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
                BluetoothGattCharacteristic characteristic = BLEModuleUtils.getService(gattServices, Constants.CONTROL_SERVICE).getCharacteristic(Constants.STATUS_CHARACTERISTIC);
                if (isConnectedToDevice()) {
                    mBluetoothGatt.readCharacteristic(characteristic);
                } else {
                    logModule.newLogFromNative(LogType.ERROR,"Device Connection Error");
                    mBluetoothGatt = connectToDevice(mReactContext.getApplicationContext(), activeDevice);
                }
            } catch (Exception exp) {
                Log.d(BLEModuleLog, "noCharacteristicFound " + Constants.STATUS_CHARACTERISTIC.toString());
                BLEModuleUtils.rejectPromise(Constants.NO_CHARACTERISTIC_FOUND, Constants.STATUS_CHARACTERISTIC.toString(),exp,respPromise,logModule,currentStatus);
                respPromise = null;
            }
        } else {
            // The emulator answers with the number itself, whereas sendCode's emulator branch
            // answers with its string form.
            promise.resolve(emulatorStatus);
            respPromise = null;
        }
    }

    /**
     * Starts the survey loop: each survey read is appended to surveyByteArray and followed by a
     * status read. While that read is 1 and the stored status is already 1, the survey is read
     * again. A 2 parses the buffer into the promise's array, and any other status resolves with
     * that status as text. Example: stored 1, chunk A, status 1, chunk B, status 2 resolves with
     * the names parsed from A+B.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @ReactMethod
    private void getWiFiNetworks(Promise promise) {
        Log.d(BLEModuleLog, "getWiFiNetworks");
        logModule.newLogFromNative(LogType.DEBUG,"getWiFiNetworks");
        respPromise = promise;

        if (BLEModuleUtils.isEmulator()) {
            // The emulator resolves fixed names and moves emulatorStatus to the survey-done value.
            WritableArray wifiResponse = Arguments.createArray();
            wifiResponse.pushString("WIFI1");
            wifiResponse.pushString("WIFI2");
            wifiResponse.pushString("WIFI#3");
            wifiResponse.pushString("WIFI41");
            respPromise.resolve(wifiResponse);
            respPromise = null;
            emulatorStatus = SURVEY_RESULT_STATUS;
        } else {
            try {
                List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
                BluetoothGattCharacteristic characteristic = BLEModuleUtils.getService(gattServices, Constants.SURVEY_SERVICE).getCharacteristic(Constants.SURVEY_RESULT_CHARACTERISTIC);
                if (isConnectedToDevice()) {
                    mBluetoothGatt.readCharacteristic(characteristic);
                } else {
                    logModule.newLogFromNative(LogType.ERROR,"Device Connection Error");
                    mBluetoothGatt = connectToDevice(mReactContext.getApplicationContext(), activeDevice);
                }
            } catch (Exception exp) {
                Log.d(BLEModuleLog, "noCharacteristicFound " + Constants.SURVEY_RESULT_CHARACTERISTIC.toString());
                BLEModuleUtils.rejectPromise(Constants.NO_CHARACTERISTIC_FOUND, Constants.SURVEY_RESULT_CHARACTERISTIC.toString(),exp,respPromise,logModule,currentStatus);
                respPromise = null;
            }

        }
    }

    /**
     * Settles its own promise directly instead of through respPromise, and clears respPromise only
     * on the error path.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @ReactMethod
    public void stopScan(Promise promise) {
        Log.d(BLEModuleLog, "stopScan");
        logModule.newLogFromNative(LogType.DEBUG,"stopScan");
        if (BLEModuleUtils.isEmulator()) {
            promise.resolve(null);
        } else {
            if (bleScanCallback != null) {
                Log.d(BLEModuleLog, "stopScan with existing call back");
                mBluetoothLeScanner.flushPendingScanResults(bleScanCallback);
                mBluetoothLeScanner.stopScan(bleScanCallback);
                promise.resolve(null);
            } else {
                promise.reject(Constants.WRONG_VALUE, "bleScanCallback is null");
                respPromise = null;
            }
        }
    }

    /**
     * In the emulator, the status set by each code method is what sendCode resolves with, as text:
     * reset and start give "1", complete gives "3", finalize and final give "6".
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @ReactMethod
    public void sendResetCode(Promise promise) {
        Log.d(BLEModuleLog, "sendResetCode");
        logModule.newLogFromNative(LogType.DEBUG,"sendResetCode");
        if (BLEModuleUtils.isEmulator()) {
            emulatorStatus = 1;
        }

        sendCode(Constants.RESET_CONTROL_CODE, promise);
    }

    @ReactMethod
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void sendStartCode(Promise promise) {
        Log.d(BLEModuleLog, "sendStartCode");
        logModule.newLogFromNative(LogType.DEBUG,"sendStartCode");
        if (BLEModuleUtils.isEmulator()) {
            emulatorStatus = 1;
        }

        sendCode(Constants.START_CONTROL_CODE, promise);
    }

    @ReactMethod
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void sendCompleteCode(Promise promise) {
        Log.d(BLEModuleLog, "sendCompleteCode");
        logModule.newLogFromNative(LogType.DEBUG,"sendCompleteCode");
        if (BLEModuleUtils.isEmulator()) {
            emulatorStatus = 3;
        }

        sendCode(Constants.AP_INFO_COMPLETE_CONTROL_CODE, promise);
    }

    @ReactMethod
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void sendFinalizeCode(Promise promise) {
        Log.d(BLEModuleLog, "sendFinalizeCode");
        logModule.newLogFromNative(LogType.DEBUG,"sendFinalizeCode");
        if (BLEModuleUtils.isEmulator()) {
            emulatorStatus = 6;
        }

        sendCode(Constants.FINALIZE_CONTROL_CODE, promise);
    }

    /**
     * Writes one control code straight to the control characteristic, bypassing requestList. With
     * requestList empty, the write callback schedules a status read whose value resolves the
     * promise.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void sendCode(byte[] code, Promise promise) {
        respPromise = promise;

        if (!BLEModuleUtils.isEmulator()) {
            try {
                Log.d(BLEModuleLog, "Send Code to device");
                List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
                BluetoothGattService gattService = BLEModuleUtils.getService(gattServices, Constants.CONTROL_SERVICE);
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(Constants.CONTROL_CHARACTERISTIC);
                characteristic.setValue(code);
                if (isConnectedToDevice()) {
                    mBluetoothGatt.writeCharacteristic(characteristic);
                } else {
                    logModule.newLogFromNative(LogType.ERROR,"Device Connection Error");
                    mBluetoothGatt = connectToDevice(mReactContext.getApplicationContext(), activeDevice);
                }
            } catch (Exception exp) {
                Log.d(BLEModuleLog, "noCharacteristicFound " + Constants.CONTROL_CHARACTERISTIC.toString());
                BLEModuleUtils.rejectPromise(Constants.NO_CHARACTERISTIC_FOUND, Constants.CONTROL_CHARACTERISTIC.toString(),exp,respPromise,logModule,currentStatus);
                respPromise = null;
            }
        } else {
            promise.resolve(String.valueOf(emulatorStatus));
            respPromise = null;
        }
    }

    /**
     * Queues timezone, then date/time. Because the last write is DATE_TIME_CHARACTERISTIC, the
     * write callback resolves with the written date value instead of reading status.
     */
    @ReactMethod
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void sendTimezone(String date, String timezone, Promise promise) {
        Log.d(BLEModuleLog, "sendTimezone");
        Log.d(BLEModuleLog, "date " + date + " timezone " + timezone);
        logModule.newLogFromNative(LogType.DEBUG,"sendTimezone");
        respPromise = promise;

        if (!BLEModuleUtils.isEmulator()) {
            setupTimeZoneCharacteristics(date, timezone);
        } else {
            // The emulator reports status 5, as text.
            emulatorStatus = 5;
            promise.resolve(String.valueOf(emulatorStatus));
            respPromise = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setupTimeZoneCharacteristics(String date, String timezone) {
        try {
            List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
            BluetoothGattService currentService = BLEModuleUtils.getService(gattServices, Constants.DATETIME_TIMEZONE_SERVICE);
            BLEModuleUtils.addCharacteristicToRequestList(timezone, currentService.getCharacteristic(Constants.TIMEZONE_CHARACTERISTIC), requestList);
            BLEModuleUtils.addCharacteristicToRequestList(date, currentService.getCharacteristic(Constants.DATE_TIME_CHARACTERISTIC), requestList);
            if (isConnectedToDevice()) {
                mBluetoothGatt.writeCharacteristic(requestList.get(0));
            } else {
                logModule.newLogFromNative(LogType.ERROR,"Device Connection Error");
                mBluetoothGatt = connectToDevice(mReactContext.getApplicationContext(), activeDevice);
            }
        } catch (Exception exp) {
            Log.d(BLEModuleLog, "noCharacteristicFound " + Constants.DATE_TIME_CHARACTERISTIC + " " + Constants.TIMEZONE_CHARACTERISTIC);
            BLEModuleUtils.rejectPromise(Constants.NO_CHARACTERISTIC_FOUND, Constants.DATE_TIME_CHARACTERISTIC + " " + Constants.TIMEZONE_CHARACTERISTIC ,exp,respPromise,logModule,currentStatus);
            respPromise = null;
        }
    }

    /**
     * wpaConf is required, and an empty or null one rejects with WRONG_VALUE; the certificate
     * parts are optional. The emulator resolves with null, not a status.
     */
    @ReactMethod
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void sendCertificate(String wpaConf, String usrCert, String caCert, String privateKey, Promise promise) {
        Log.d(BLEModuleLog, "sendCertificate");
        Log.d(BLEModuleLog, "wpaConf set: " + (wpaConf != null && !wpaConf.isEmpty()));
        Log.d(BLEModuleLog, "usrCert " + usrCert);
        Log.d(BLEModuleLog, "caCert " + caCert);
        Log.d(BLEModuleLog, "privateKey set: " + (privateKey != null && !privateKey.isEmpty()));
        logModule.newLogFromNative(LogType.DEBUG,"sendCertificate");
        respPromise = promise;
        if (wpaConf != null && !wpaConf.isEmpty()) {
            if (!BLEModuleUtils.isEmulator()) {
                setupCertificateCharacteristics(wpaConf, usrCert, caCert, privateKey);
            } else {
                emulatorStatus = 5;
                promise.resolve(null);
                respPromise = null;
            }
        } else {
            BLEModuleUtils.rejectPromise(Constants.WRONG_VALUE, "wpaConf is empty", null,respPromise,logModule,currentStatus);
            respPromise = null;
        }
    }

    /**
     * Write order: wpaConf, then the CA certificate, user certificate and private key when each is
     * non-empty, then AP_INFO_COMPLETE on the control characteristic. Note that the CA certificate
     * precedes the user certificate even though the parameters list them the other way round.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setupCertificateCharacteristics(String wpaConf, String usrCert, String caCert, String privateKey) {
        try {
            List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
            BluetoothGattService currentService = BLEModuleUtils.getService(gattServices, Constants.AP_INFO_SERVICE);
            BLEModuleUtils.addCharacteristicToRequestList(wpaConf, currentService.getCharacteristic(Constants.WPA_CHARACTERISTIC), requestList);
            if (caCert != null && !caCert.isEmpty()) {
                BLEModuleUtils.addCharacteristicToRequestList(caCert, currentService.getCharacteristic(Constants.CA_CHARACTERISTIC), requestList);
            }
            if (usrCert != null && !usrCert.isEmpty()) {
                BLEModuleUtils.addCharacteristicToRequestList(usrCert, currentService.getCharacteristic(Constants.USR_CHARACTERISTIC), requestList);
            }
            if (privateKey != null && !privateKey.isEmpty()) {
                BLEModuleUtils.addCharacteristicToRequestList(privateKey, currentService.getCharacteristic(Constants.PRIVATE_KEY_CHARACTERISTIC), requestList);
            }
            // The control code is added directly as a single entry. As the final write, it leads
            // to a status read that settles the promise.
            BluetoothGattCharacteristic characteristic = BLEModuleUtils.getService(gattServices, Constants.CONTROL_SERVICE).getCharacteristic(Constants.CONTROL_CHARACTERISTIC);
            characteristic.setValue(Constants.AP_INFO_COMPLETE_CONTROL_CODE);
            requestList.add(characteristic);
            if (isConnectedToDevice()) {
                mBluetoothGatt.writeCharacteristic(requestList.get(0));
            } else {
                logModule.newLogFromNative(LogType.ERROR,"Device Connection Error");
                mBluetoothGatt = connectToDevice(mReactContext.getApplicationContext(), activeDevice);
            }
        } catch (Exception exp) {
            Log.d(BLEModuleLog, "noCharacteristicFound " + Constants.WPA_CHARACTERISTIC + " " + Constants.USR_CHARACTERISTIC + " " + Constants.CA_CHARACTERISTIC);
            BLEModuleUtils.rejectPromise(Constants.NO_CHARACTERISTIC_FOUND, Constants.WPA_CHARACTERISTIC + " " + Constants.USR_CHARACTERISTIC + " " + Constants.CA_CHARACTERISTIC ,exp,respPromise,logModule,currentStatus);
            respPromise = null;
        }
    }

    /**
     * Follows the same path as the other code methods, but with FINISH_CONTROL_CODE; the emulator
     * reports 6, as sendFinalizeCode does.
     */
    @ReactMethod
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void sendFinalControlCode(Promise promise) {
        Log.d(BLEModuleLog, "sendFinalControlCode");
        logModule.newLogFromNative(LogType.DEBUG,"sendFinalControlCode");
        if (BLEModuleUtils.isEmulator()) {
            emulatorStatus = 6;
        }

        sendCode(Constants.FINISH_CONTROL_CODE, promise);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDING) {
                    Log.d(BLEModuleLog, "Bonding");
                } else if (state == BluetoothDevice.BOND_BONDED) {
                    Log.d(BLEModuleLog, "Bonded!!!");
                    Log.d(BLEModuleLog, "Stop thread");
                    // On a completed bond, BLEModuleUtils.setIsStopped(true) is called. The module
                    // reconnects only when a request is waiting, so that request continues on the
                    // new link through onServicesDiscovered.
                    BLEModuleUtils.setIsStopped(true);
                    if (respPromise != null) {
                        mBluetoothGatt = connectToDevice(mReactContext.getApplicationContext(), activeDevice);
                    }
                } else if (state == BluetoothDevice.BOND_NONE) {
                    Log.d(BLEModuleLog, "Not Bonded");
                    // When the bond is lost, the stop flag is cleared and the thread returned by
                    // BLEModuleUtils.setTimeout starts with the current promise and status.
                    BLEModuleUtils.setIsStopped(false);
                    BLEModuleUtils.setTimeout(respPromise,logModule,currentStatus).start();
                }
            }
            // Pairing requests are only logged; nothing here consumes or aborts the broadcast.
            if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)){
                Log.d(BLEModuleLog, "ACTION_PAIRING_REQUEST");
            }
        }
    };
    /**
     * Keeps the first ten characters of the Bluetooth address and replaces its last octets with
     * the first five serial characters. Example: "AA:BB:CC:DD:EE:FF" with serial "12345" gives
     * "AA:BB:CC:D" + "1:23:45", lowercased to "aa:bb:cc:d1:23:45". A serial shorter than five
     * characters or an address shorter than ten throws StringIndexOutOfBoundsException.
     */
    public String concatWifiMacAddress(String bluetoothMac, String serial) {
        String result = bluetoothMac.substring(0,10) + serial.substring(0,1) + ":" + serial.substring(1,3) + ":" + serial.substring(3,5);
        return result.toLowerCase();
    }

    /**
     * Asks the user to enable Bluetooth with request code 1. The listener ignores other codes,
     * removes itself on the first matching result, and restarts scanningDevices only on RESULT_OK,
     * so a refusal simply ends the attempt.
     */
    private void intentEnableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        getCurrentActivity().startActivityForResult(enableBtIntent, 1);
        getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (requestCode != 1) {
                    return;
                }
                getReactApplicationContext().removeActivityEventListener(this);
                if (resultCode == Activity.RESULT_OK) {
                    scanningDevices();
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void scanningDevices() {
        btManager = (BluetoothManager) mReactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = btManager.getAdapter();
        // Resetting devicesList restarts the index numbering that connectToDeviceByIndex uses.
        devicesList = new ArrayList<>();

        // A null scanner means the adapter is off. The enable request completes asynchronously, so
        // the scanner fetched next is still null, startScan below is skipped, and scanning resumes
        // from the activity result.
        if (mAdapter.getBluetoothLeScanner() == null) {
            intentEnableBluetooth();
        }

        mBluetoothLeScanner = mAdapter.getBluetoothLeScanner();

        // Flushing before stopScan hands any pending results to the old callback first.
        if (bleScanCallback != null && mBluetoothLeScanner != null) {
            Log.d(BLEModuleLog, "stopScan with existing call back");
            mBluetoothLeScanner.flushPendingScanResults(bleScanCallback);
            mBluetoothLeScanner.stopScan(bleScanCallback);
        }

        // The callback is static and replaced on every scan, after the scan it served is stopped
        // above. stopScan and the flushes always act on the latest one.
        bleScanCallback = new ScanCallback() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();


                // Reports only advertisements that list the device-information service and whose
                // name passes isEVEDeviceName; the ScanFilter below already limits results to that
                // service.
                if (result.getScanRecord().getServiceUuids() != null && result.getScanRecord().getServiceUuids().contains(new ParcelUuid(Constants.DEVICE_INFORMATION_SERVICE)) && BLEModuleUtils.isEVEDeviceName(result.getDevice().getName())) {
                    // Checked against devicesList, so each device gets one index and one event per
                    // scan.
                    if (!BLEModuleUtils.isContainsInDeviceList(device, devicesList)) {
                        Log.d(BLEModuleLog, "Send found new device");
                        devicesList.add(result.getDevice());
                        DeviceInfo deviceInfo = new DeviceInfo();
                        // The name is split on '_': part 0 is the model and part 1 the serial.
                        // Example: "Model_12345" gives model "Model" and serial "12345", and that
                        // serial with the address feeds concatWifiMacAddress.
                        deviceInfo.setModelNumber(result.getDevice().getName().split("_")[0]);
                        deviceInfo.setSerialNumber(result.getDevice().getName().split("_")[1]);
                        deviceInfo.setBluetoothMacAddress(concatWifiMacAddress(result.getDevice().getAddress(), result.getDevice().getName().split("_")[1]));
                        sendEvent(mReactContext, FOUND_NEW_DEVICE, deviceInfo.toString());
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                Log.d(BLEModuleLog, "onBatchScanResults " + results.toString());
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.d(BLEModuleLog, "onScanFailed  " + errorCode);
                Log.d(BLEModuleLog, "stopScan");
                mBluetoothLeScanner.flushPendingScanResults(bleScanCallback);
                BLEModuleUtils.rejectPromise(Constants.SCAN_DEVICES_FAILED, String.valueOf(errorCode),null,respPromise,logModule,currentStatus);
                respPromise = null;
            }
        };

        if (mBluetoothLeScanner != null) {
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Constants.DEVICE_INFORMATION_SERVICE))
                    .build());
            // Low-latency mode with a report delay of 0 delivers each result as it arrives to
            // onScanResult.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
            mBluetoothLeScanner.startScan(filters, settings, bleScanCallback);
        }
    }

    /**
     * autoConnect false makes a direct connection attempt. The callback attached to the new client
     * carries everything after connecting: discovery, queued writes, reads, status polls and
     * retries.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BluetoothGatt connectToDevice(Context appContext, final BluetoothDevice device) {
        // Every caller replaces mBluetoothGatt with the client returned here, so the client it
        // replaces is closed first.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        return device.connectGatt(appContext, false, new BluetoothGattCallback() {

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Log.d(BLEModuleLog, "Connection status is success: " + (status == BluetoothGatt.GATT_SUCCESS) + " with status: " + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                                // Only a successful connection records activeDevice.
                                // Characteristics can be looked up only after discovery, so the
                                // next step waits for onServicesDiscovered.
                                activeDevice = device;
                                gatt.discoverServices();
                                logModule.newLogFromNative(LogType.DEBUG,"Already bounded");
								Log.d(BLEModuleLog, "Already bounded");
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Log.d(BLEModuleLog, "Disconnected state");
                            // A clean disconnect rejects with the status as text, which is
                            // GATT_SUCCESS here.
                            BLEModuleUtils.rejectPromise(Constants.UNABLE_CONNECT_TO_DEVICE, String.valueOf(status),null,respPromise,logModule,currentStatus);
                            respPromise = null;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Any non-success status rejects, whatever newState is.
                    Log.d(BLEModuleLog, "Device Connection Error");
                    logModule.newLogFromNative(LogType.ERROR,"Device Connection Error");
                    BLEModuleUtils.rejectPromise(Constants.UNABLE_CONNECT_TO_DEVICE, Constants.DEVICE_CONNECTION_ERROR,null,respPromise,logModule,currentStatus);
                    respPromise = null;
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.d(BLEModuleLog, characteristic.getUuid().toString() + " read; status: " + status);
                logModule.newLogFromNative(LogType.DEBUG,characteristic.getUuid().toString() + " read; status: " + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    IS_RETRY_BLE = false;
                    // With queued entries, the head is dropped and the next one is read after the
                    // delay. Reads started by getStatus and getWiFiNetworks leave requestList
                    // empty and go straight to readCharacteristicFromList.
                    if (requestList.size() != 0) {
                        requestList.remove(0);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                            public void run() {
                                gatt.readCharacteristic(requestList.get(0));
                            }
                        }, DELAY_FOR_BLE_CHARACTERISTIC);
                    } else {
                        readCharacteristicFromList(characteristic);
                    }
                } else {
                    // A second consecutive failure rejects with READ_CHARACTERISTIC_ERROR and
                    // discards any partial survey buffer.
                    if (IS_RETRY_BLE) {
                        BLEModuleUtils.rejectPromise(Constants.READ_CHARACTERISTIC_ERROR, characteristic.getUuid() + " " + status,null,respPromise,logModule,currentStatus);
                        respPromise = null;
                        surveyByteArray = new byte[0];
                        IS_RETRY_BLE = false;
                    } else {
                        if(characteristic.getUuid().equals(Constants.CONTROL_CHARACTERISTIC)) {
                            // A failed read of the control characteristic is not retried;
                            // the value read is passed on as the response
                            sendEvent(new String(characteristic.getValue()));
                            IS_RETRY_BLE = false;
                        } else {
                            // The first failure of any other characteristic is retried once, after
                            // the delay.
                            Log.d(BLEModuleLog, "Retry read characteristic " + characteristic.getUuid());
                            IS_RETRY_BLE = true;
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                                public void run() {
                                    gatt.readCharacteristic(characteristic);
                                }
                            }, DELAY_FOR_BLE_CHARACTERISTIC);
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.d(BLEModuleLog, characteristic.getUuid().toString() + " write; status: " + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    IS_RETRY_BLE = false;
                    // A size of 1 or 0 means this was the last queued write, or a lone sendCode
                    // write that never entered the queue.
                    if (requestList.size() <= 1) {
                        // A final date/time write resolves with the value just written. Other
                        // final writes wait the delay and read status, and that result settles the
                        // promise.
                        if (!characteristic.getUuid().equals(Constants.FINALIZE_CONTROL_CODE) && !characteristic.getUuid().equals(Constants.DATE_TIME_CHARACTERISTIC)) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                                public void run() {
                                    getStatus(respPromise);
                                }
                            }, DELAY_FOR_BLE_CHARACTERISTIC);
                        } else {
                            sendEvent(new String(characteristic.getValue()));
                        }
                        // Removing the last entry leaves the queue empty, which
                        // onServicesDiscovered reads as a fresh connection.
                        if (requestList.size() == 1) {
                            requestList.remove(0);
                        }
                    } else {
                        // More entries remain, so the head is removed and the next one is written.
                        writeCharacteristicFromList(gatt, characteristic);
                    }
                } else {
                    // A second consecutive failure rejects with WRITE_CHARACTERISTIC_ERROR and
                    // clears the queue, so the next request starts empty.
                    if (IS_RETRY_BLE) {
                        BLEModuleUtils.rejectPromise(Constants.WRITE_CHARACTERISTIC_ERROR, characteristic.getUuid() + " " + status,null,respPromise,logModule,currentStatus);
                        respPromise = null;
                        requestList.clear();
                        IS_RETRY_BLE = false;
                    } else {
                        // On the first failure, the same characteristic object is written again
                        // after the delay.
                        Log.d(BLEModuleLog, "Retry write characteristic " + characteristic.getUuid());
                        IS_RETRY_BLE = true;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                            public void run() {
                                gatt.writeCharacteristic(characteristic);
                            }
                        }, DELAY_FOR_BLE_CHARACTERISTIC);
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Changes are only logged; nothing here enables notifications.
                Log.d(BLEModuleLog, "onCharacteristicChanged");
            }


            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(BLEModuleLog, "servicesDiscovered: " + gatt.getServices().size());
                    // An empty queue marks a fresh connection. DeviceConnected is not
                    // FOUND_NEW_DEVICE, so sendEvent routes it to the pending promise, which
                    // resolves connectToDeviceByIndex with "". A non-empty queue means a request
                    // found the link down and reconnected. The queued head is then sent again: read
                    // while isReading is true, else written.
                    if (requestList.size() == 0) {
                        sendEvent(mReactContext, DEVICE_CONNECTED, "");
                        Log.d(BLEModuleLog, "stopScan while connected to device");
                        mBluetoothLeScanner.flushPendingScanResults(bleScanCallback);
                    }
                    if (isReading && requestList.size() != 0) {
                        mBluetoothGatt.readCharacteristic(requestList.get(0));
                    } else {
                        if (requestList.size() != 0) {
                            mBluetoothGatt.writeCharacteristic(requestList.get(0));
                        }
                    }
                } else {
                    // Rejects with DISCOVER_SERVICES_ERROR and the device name joined to its
                    // address, or an empty string if no device has connected yet.
                    Log.w(BLEModuleLog, "onServicesDiscovered received: " + status);
                    BLEModuleUtils.rejectPromise(Constants.DISCOVER_SERVICES_ERROR, activeDevice != null ? activeDevice.getName() + activeDevice.getAddress():"",null,respPromise,logModule,currentStatus);
                    respPromise = null;
                }

            }
        });
    }

    /**
     * Handles a successful read by characteristic: survey data feeds the survey loop, status
     * decides between polling again and answering, and any other value is returned as text.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void readCharacteristicFromList(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(Constants.SURVEY_RESULT_CHARACTERISTIC)) {
            // Each survey read is appended to surveyByteArray. The buffer is emptied when
            // sendEvent(byte[]) settles the promise or when a read fails twice, so the next survey
            // starts empty.
            surveyByteArray = BLEModuleUtils.concatByteArrays(surveyByteArray, characteristic.getValue());
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public void run() {
                    getStatus(respPromise);
                }
            }, DELAY_FOR_BLE_CHARACTERISTIC);
        } else if (characteristic.getUuid().equals(Constants.STATUS_CHARACTERISTIC)) {
            if (characteristic.getValue().length != 0) {
                // Byte.toString gives the signed decimal value of the first byte, so 0x02 becomes
                // "2" and values above 0x7F come out negative.
                String value = Byte.toString(characteristic.getValue()[0]);
                Log.d(BLEModuleLog, "Status = " + value);
                logModule.newLogFromNative(LogType.DEBUG,"Status = " + value);
                Integer currentDeviceStatus = Integer.valueOf(value);
                // Polling continues only when the status read is 1 and the stored status is
                // already 1; the survey is then read again. Example: stored 1 and read 1 re-reads
                // the survey; read 2 stores 2 and parses the buffer; read 1 after a stored 0
                // stores 1 and resolves "1".
                if (currentDeviceStatus.equals(currentStatus) && currentStatus.equals(SURVEY_RESULT_STATUS - 1)) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                        public void run() {
                            getWiFiNetworks(respPromise);
                        }
                    }, DELAY_FOR_BLE_CHARACTERISTIC);
                } else {
                    currentStatus = currentDeviceStatus;
                    if (currentStatus.equals(SURVEY_RESULT_STATUS)) {
                        sendEvent(surveyByteArray);
                    } else {
                        sendEvent(value);
                    }
                }
            } else {
                // An empty status value resolves with "".
                sendEvent("");
            }
        } else {
            // Any other characteristic's value resolves the promise as text.
            sendEvent(new String(characteristic.getValue()));
        }
    }

    /**
     * Advances the queue after a successful write: requestList.get(1) is the next entry, and index
     * 0, the one just written, is removed in both branches.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void writeCharacteristicFromList(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BluetoothGattCharacteristic newCharacteristic = requestList.get(1);
        // When the next entry targets the same UUID, its value is copied into the characteristic
        // the callback received, and that object is written again in place of the queued one.
        if (newCharacteristic.getUuid().equals(characteristic.getUuid())) {
            characteristic.setValue(newCharacteristic.getValue());
            requestList.remove(0);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public void run() {
                    gatt.writeCharacteristic(characteristic);
                }
            }, DELAY_FOR_BLE_CHARACTERISTIC);
        } else {
            // A different characteristic is written exactly as it was queued.
            requestList.remove(0);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public void run() {
                    gatt.writeCharacteristic(newCharacteristic);
                }
            }, DELAY_FOR_BLE_CHARACTERISTIC);
        }
    }
}
