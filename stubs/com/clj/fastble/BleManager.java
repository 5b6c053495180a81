/*
 * Part of the replacement for the FastBle library (com.clj.fastble), which no registry here
 * serves: written from the calls this project makes, working through android.bluetooth.
 */
package com.clj.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.BleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scans, connects and talks to BLE devices. Every callback is delivered on the main thread.
 */
@SuppressLint("MissingPermission")
public class BleManager {

    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Application mContext;
    private BleScanRuleConfig mScanRuleConfig = new BleScanRuleConfig.Builder().build();
    private int mReConnectCount;

    private ScanCallback mScanCallback;
    private Map<String, BleDevice> mScanResults = new LinkedHashMap<>();
    private Runnable mScanTimeout;

    private Map<String, Connection> mConnections = new LinkedHashMap<>();

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application app) {
        mContext = app;
    }

    /**
     * Null until init.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return mContext == null ? null : BluetoothAdapter.getDefaultAdapter();
    }

    public BleScanRuleConfig getScanRuleConfig() {
        return mScanRuleConfig;
    }

    public void initScanRule(BleScanRuleConfig config) {
        mScanRuleConfig = config;
    }

    public void setReConnectCount(int count) {
        mReConnectCount = count;
    }

    public BleScanState getScanSate() {
        return mScanCallback == null ? BleScanState.STATE_IDLE : BleScanState.STATE_SCANNING;
    }

    public void scan(final BleScanCallback callback) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (mScanCallback != null || scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        mScanResults.clear();
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String mac = result.getDevice().getAddress();
                if (mScanCallback != this || mScanResults.containsKey(mac)) {
                    return;
                }
                BleDevice bleDevice = new BleDevice(result.getDevice(), result.getRssi());
                mScanResults.put(mac, bleDevice);
                callback.onScanning(bleDevice);
            }

            @Override
            public void onScanFailed(int errorCode) {
                BleLog.e("scan failed: " + errorCode);
                cancelScan();
                callback.onScanFinished(new ArrayList<>(mScanResults.values()));
            }
        };
        callback.onScanStarted(true);
        // Only the timeout is read from the rule config here. FastBle also filters scan results by
        // the config's device names, addresses and service UUIDs, which this stub does not.
        long timeOut = mScanRuleConfig.getScanTimeOut();
        if (timeOut > 0) {
            mScanTimeout = new Runnable() {
                @Override
                public void run() {
                    cancelScan();
                    callback.onScanFinished(new ArrayList<>(mScanResults.values()));
                }
            };
            mHandler.postDelayed(mScanTimeout, timeOut);
        }
        scanner.startScan(mScanCallback);
    }

    /**
     * Stops the scan without reporting onScanFinished.
     */
    public void cancelScan() {
        if (mScanTimeout != null) {
            mHandler.removeCallbacks(mScanTimeout);
            mScanTimeout = null;
        }
        if (mScanCallback == null) {
            return;
        }
        BluetoothAdapter adapter = getBluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        mScanCallback = null;
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        return connect(new BleDevice(device, 0), callback);
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        return new Connection(bleDevice, callback, mReConnectCount).connect();
    }

    public boolean isConnected(String mac) {
        Connection connection = mConnections.get(mac);
        return connection != null && connection.connected;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Connection connection : mConnections.values()) {
            if (connection.connected) {
                list.add(connection.bleDevice);
            }
        }
        return list;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = mConnections.get(bleDevice.getMac());
        if (connection != null) {
            connection.close();
            connection.callback.onDisConnected(true, connection.bleDevice, connection.gatt, 0);
        }
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(mConnections.values())) {
            disconnect(connection.bleDevice);
        }
    }

    /**
     * Enables notifications through the characteristic's CCC descriptor; each change then goes
     * to onCharacteristicChanged.
     */
    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        Connection connection = mConnections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null
                : connection.characteristic(uuid_service, uuid_notify);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CCC);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("notify characteristic not available"));
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.notifyCallbacks.remove(characteristic.getUuid());
            callback.onNotifyFailure(new BleException("descriptor write failed"));
        }
    }

    public void stopNotify(BleDevice bleDevice, String uuid_service, String uuid_notify) {
        Connection connection = mConnections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null
                : connection.characteristic(uuid_service, uuid_notify);
        if (characteristic == null) {
            return;
        }
        connection.notifyCallbacks.remove(characteristic.getUuid());
        connection.gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            connection.gatt.writeDescriptor(descriptor);
        }
    }

    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, BleWriteCallback callback) {
        Connection connection = bleDevice == null ? null : mConnections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null
                : connection.characteristic(uuid_service, uuid_write);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("write characteristic not available"));
            return;
        }
        connection.writeCallbacks.put(characteristic.getUuid(), callback);
        // The whole array goes out in one write and is reported as packet 1 of 1. By default,
        // FastBle splits data longer than 20 bytes into packets and reports each one. It also
        // fails null data through onWriteFailure, a check this stub lacks.
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeCallbacks.remove(characteristic.getUuid());
            callback.onWriteFailure(new BleException("characteristic write failed"));
        }
    }

    public void destroy() {
        cancelScan();
        disconnectAllDevice();
        mScanResults.clear();
        mContext = null;
    }

    /**
     * One GATT link. It counts as connected once its services are discovered.
     */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Map<UUID, BleWriteCallback> writeCallbacks = new HashMap<>();
        int retries;
        BluetoothGatt gatt;
        boolean connected;

        Connection(BleDevice bleDevice, BleGattCallback callback, int retries) {
            this.bleDevice = bleDevice;
            this.callback = callback;
            this.retries = retries;
        }

        BluetoothGatt connect() {
            callback.onStartConnect();
            mConnections.put(bleDevice.getMac(), this);
            gatt = bleDevice.getDevice().connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);
            return gatt;
        }

        BluetoothGattCharacteristic characteristic(String uuid_service, String uuid_characteristic) {
            BluetoothGattService service = gatt.getService(UUID.fromString(uuid_service));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuid_characteristic));
        }

        boolean isCurrent() {
            return mConnections.get(bleDevice.getMac()) == this;
        }

        void close() {
            mConnections.remove(bleDevice.getMac());
            gatt.disconnect();
            gatt.close();
        }

        void failed(int status) {
            close();
            if (retries > 0) {
                BleLog.w("connect failed, retrying " + bleDevice.getMac());
                // Retries at once, where FastBle waits its reconnect interval, five seconds by
                // default, before each new try.
                new Connection(bleDevice, callback, retries - 1).connect();
            } else {
                callback.onConnectFail(bleDevice, new BleException("connect failed, status " + status));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrent()) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!Connection.this.gatt.discoverServices()) {
                            failed(status);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (connected) {
                            close();
                            callback.onDisConnected(false, bleDevice, Connection.this.gatt, status);
                        } else {
                            failed(status);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrent() || connected) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        connected = true;
                        callback.onConnectSuccess(bleDevice, Connection.this.gatt, status);
                    } else {
                        failed(status);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback notifyCallback = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
                    if (notifyCallback == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notifyCallback.onNotifySuccess();
                    } else {
                        notifyCallbacks.remove(descriptor.getCharacteristic().getUuid());
                        notifyCallback.onNotifyFailure(new BleException("descriptor write status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue().clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
                    if (notifyCallback != null && isCurrent()) {
                        notifyCallback.onCharacteristicChanged(value);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleWriteCallback writeCallback = writeCallbacks.remove(characteristic.getUuid());
                    if (writeCallback == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        writeCallback.onWriteSuccess(1, 1, value);
                    } else {
                        writeCallback.onWriteFailure(new BleException("write status " + status));
                    }
                }
            });
        }
    }
}
