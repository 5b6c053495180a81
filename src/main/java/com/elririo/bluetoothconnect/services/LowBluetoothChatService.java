/*
 * Wraps the FastBle BleManager singleton to scan, connect, subscribe and write to BLE devices, and
 * passes connection events and received bytes to LinkManager.BluetoothWrapper objects. connect
 * stores a wrapper by device address, and the GATT callbacks then move it through start,
 * connecting, failure or loss. After the link is up, notifyDevice subscribes to the read
 * characteristic, and only its success reports the wrapper as connected. The address-to-wrapper
 * map is shared by the connect, notify, write and adapter-state paths. A receiver registered in
 * the constructor marks every wrapper lost when the adapter turns off, and destroy unregisters it.
 */
package com.elririo.bluetoothconnect.services;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elririo.bluetoothconnect.LinkManager;
import com.elririo.bluetoothconnect.ble.utils.UUIDUtils;
import com.elririo.bluetoothconnect.classic.listener.OnReceiveBytesListener;
import com.elririo.bluetoothconnect.utill.Constants;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class LowBluetoothChatService {
    private BleManager bleManager;
    private Handler mHandler;
    private int mState;
    private int mNewState;
    private Context mContext;
    private BleDevice currentDevice;
    /**
     * Keyed by device address. Nothing in this class removes entries, so wrappers stay here after
     * a disconnect and are all told of loss when the adapter turns off.
     */
    private HashMap<String, LinkManager.BluetoothWrapper> map = new HashMap<>();

    public LowBluetoothChatService(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;

        // BleManager is a process-wide singleton, so it is initialised only when
        // getBluetoothAdapter returns null, and only from an Application or Activity context; any
        // other context leaves it uninitialised.
        bleManager = BleManager.getInstance();
        if (bleManager.getBluetoothAdapter() == null) {
            if (context instanceof Application) {
                bleManager.init((Application) context);
            } else if (context instanceof Activity) {
                bleManager.init(((Activity) context).getApplication());
            }
        }
        bleManager.getScanRuleConfig();
        mState = 0;
        mNewState = mState;
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver field is already set here because field initialisers run before the
        // constructor body; destroy has to balance this registration.
        context.registerReceiver(receiver, intentFilter);
    }

    public synchronized int getmState() {
        return this.mState;
    }

    /**
     * 获取连接数量
     *
     * @return
     */
    public int getConnectedCount() {
        return bleManager.getAllConnectedDevice().size();
    }

    /**
     * 连接设备
     *
     * @param wrapper
     */
    public void connect(final LinkManager.BluetoothWrapper wrapper) {
        // An address that is already connected is ignored, so its wrapper is not replaced in the
        // map and gets no callbacks.
        if (bleManager.isConnected(wrapper.getMac())) {
            return;
        }
        // The notify callbacks look the wrapper up by BleDevice.getMac(), so this key must be the
        // same string or those lookups return null.
        map.put(wrapper.getDevice().getAddress(), wrapper);
        bleManager.connect(wrapper.getMac(), new BleGattCallback() {
            @Override
            public void onStartConnect() {
                wrapper.connectStart();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                wrapper.connectFailed();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Link-level success only marks the wrapper as connecting; connectSuccess comes
                // once notifications are enabled in notifyDevice.
                wrapper.connecting();
                notifyDevice(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {

                wrapper.connectLost();
            }
        });
    }


    /**
     * 开始扫描设备
     *
     * @param timeoutMillis
     * @param bleScanCallback
     */
    public void scan(int timeoutMillis, BleScanCallback bleScanCallback) {
        // Each call replaces the global scan rule, so this timeout also applies to later scans
        // until it is changed.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(timeoutMillis)
                .build();
        bleManager.initScanRule(scanRuleConfig);
        bleManager.scan(bleScanCallback);
    }

    /**
     * 取消扫描设备
     */
    public void cancelScan() {
        bleManager.cancelScan();
    }

    /**
     * true   设备连接成功
     * fause  设备没有连接或已经断开连接
     *
     * @param device
     * @return
     */
    public boolean isConnected(BluetoothDevice device) {
        if (device == null) return false;
        return bleManager.isConnected(device.getAddress());
    }


    /**
     * 获取扫描状态
     *
     * @return
     */
    public BleScanState getScanState() {
        return bleManager.getScanSate();
    }

    /**
     * 获取蓝牙所有连接设备集合
     *
     * @return
     */
    public List<BleDevice> getAllConnectedDevice() {
        return bleManager.getAllConnectedDevice();
    }

    /**
     * 根据地址断开连接
     *
     * @param macAddress
     */
    public void disconnectDevice(String macAddress) {
        List<BleDevice> allConnectedDevice = bleManager.getAllConnectedDevice();
        for (BleDevice bluetoothDevice : allConnectedDevice) {
            if (bluetoothDevice.getMac().equals(macAddress)) {
                bleManager.disconnect(bluetoothDevice);
            }
        }
    }

    /**
     * 断开连接所有设备
     */
    public void disconnectAllDevice() {
        bleManager.disconnectAllDevice();
    }


    /**
     * 连接 后通知设备
     *
     * @param device
     */
    private void notifyDevice(final BleDevice device) {
        bleManager.notify(device, UUIDUtils.CMD_SERVICE.toString(), UUIDUtils.CMD_READ_CHARACTERISTIC.toString(), new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                // Each lookup in these callbacks relies on the entry that connect stored for this
                // address.
                LinkManager.BluetoothWrapper bluetoothWrapper = map.get(device.getMac());
                bluetoothWrapper.connectSuccess();
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                LinkManager.BluetoothWrapper bluetoothWrapper = map.get(device.getMac());
                bluetoothWrapper.connectFailed();

            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                LinkManager.BluetoothWrapper bluetoothWrapper = map.get(device.getMac());
                // The bytes of each notification go straight to the wrapper as the whole array
                // plus its length.
                bluetoothWrapper.onReceivedBytes(data, data.length);
            }
        });
    }

    /**
     * 给设备发送命令
     *
     * @param macAddress
     */
    public void writeToDeviceWithValue(String macAddress, String value) {
        // A write happens only for an address that went through connect and is currently
        // connected; otherwise the call does nothing.
        LinkManager.BluetoothWrapper bluetoothWrapper = map.get(macAddress);
        if (bluetoothWrapper != null) {
            List<BleDevice> allConnectedDevice = bleManager.getAllConnectedDevice();
            for (BleDevice bluetoothDevice : allConnectedDevice) {
                if (Objects.equals(bluetoothDevice.getMac(), macAddress)) {
                    // value.getBytes() uses the platform default charset, and both write callbacks
                    // are empty, so success or failure is not reported.
                    bleManager.write(bluetoothDevice, UUIDUtils.CMD_SERVICE.toString(), UUIDUtils.CMD_WRITE_CHARACTERISTIC.toString(), value.getBytes(),
                            new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                }

                                @Override
                                public void onWriteFailure(BleException exception) {

                                }
                            });
                    // Stops after the first connected device with a matching address.
                    return;
                }
            }
        }
    }


    public OnReceiveBytesListener bytesListener;

    /**
     * Sends MESSAGE_STATE_CHANGE with the current state as arg1 and -1 as arg2, with
     * currentDevice's BluetoothDevice in the bundle under DEVICE_TARGET.
     */
    private synchronized void updateUserInterfaceTitle() {
        mNewState = mState;
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, mNewState, -1);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.DEVICE_TARGET, currentDevice.getDevice());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public void stop() {
        bleManager.disconnectAllDevice();
    }

    /**
     * Disconnects everything, unregisters the receiver and drops the manager reference, so the
     * instance cannot be used afterwards and this should be called only once.
     */
    public void destroy() {
        stop();
        mContext.unregisterReceiver(receiver);
        bleManager = null;
    }


    /**
     * 蓝牙关闭时，通知所有设备连接丢失并断开所有连接
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Integer.MIN_VALUE as the default means an intent without the state extra never
                // counts as STATE_OFF.
                int intExtra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                if (intExtra == BluetoothAdapter.STATE_OFF) {
                    Collection<LinkManager.BluetoothWrapper> values = map.values();
                    // Wrappers are told of the loss first, including ones left in the map from
                    // earlier connections, and then every link is closed.
                    for (LinkManager.BluetoothWrapper bluetoothWrapper : values) {
                        bluetoothWrapper.connectLost();
                    }
                    bleManager.disconnectAllDevice();
                }
            }
        }
    };
}
