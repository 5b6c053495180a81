/*
 * Wraps the FastBle library singleton so an app can scan for BLE devices whose advertised name is
 * in a comma-separated white list, connect to them one at a time, and subscribe each to a notify
 * characteristic. Control runs from a scan result to connectBleDevice (posted 100 ms later), then
 * on success to notifyBleDevice (another 100 ms), which gives the device to a free BleHandler
 * slot; that slot's notify callback feeds incoming bytes to its own Parser3 and reports success.
 * The handlers list is the pool of slots, connectedDevices holds devices with active notification,
 * and mBleDevice is the write target. The connection callbacks call mOnConnectListener with no
 * null check, so setOnConnectListener must come before any scan or connect.
 */
package com.elririo.bluetoothconnect.ble.conn;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.elririo.bluetoothconnect.ble.utils.UUIDUtils;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.MultiEEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;
import com.elririo.bluetoothconnect.parSer.Parser3;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;

public class FastBleManager implements DisconnectBlue {

    private Context context;
    /**
     * volatile so that the double-checked lock in init hands other threads a fully built instance.
     */
    private static volatile FastBleManager instance = null;
    /**
     * Accepted device names, filled by setWhiteList and compared exactly with the advertised name;
     * the split pieces are never null, so a device with no name never matches.
     */
    private List<String> whiteList = new ArrayList<String>();

    private OnConnectListener mOnConnectListener;
    private EEGPowerDataListener eegPowerDataListener;
    private MultiEEGPowerDataListener multiEEGPowerDataListener;
    private IParder mIParder;
    /**
     * Overwritten on each successful connect, so writes go to the most recently connected device.
     */
    private BleDevice mBleDevice;
    /**
     * One slot per registered data listener: a slot whose device is null is free, one holding a
     * device is busy.
     */
    private ArrayList<BleHandler> handlers = new ArrayList<>();

    /**
     * Matching devices seen while pause is true; once pause is false, the next scan result takes
     * the first one from the queue.
     */
    private ArrayList<BleDevice> cacheDevices = new ArrayList<>();
    private ArrayList<BleDevice> connectedDevices = new ArrayList<>();

    /**
     * While true, matching scan results are queued in cacheDevices instead of being connected.
     */
    private Boolean pause = false;

    /**
     * Returns the existing instance and ignores the new context; with no instance yet and a null
     * context it returns null.
     */
    public static FastBleManager init(Context context) {
        if (instance == null && context != null) {
            synchronized (FastBleManager.class) {
                if (instance == null) {
                    instance = new FastBleManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only an Application or Activity context initialises BleManager; any other Context type
     * leaves the library uninitialised.
     */
    private FastBleManager(Context context) {
        this.context = context;
        if (context instanceof Application) {
            BleManager.getInstance().init((Application) context);
            BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().setScanTimeOut(0).build();
            BleManager.getInstance().initScanRule(scanRuleConfig);
            BleManager.getInstance().setReConnectCount(1);
        } else if (context instanceof Activity) {
            BleManager.getInstance().init(((Activity) context).getApplication());
            BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().setScanTimeOut(0).build();
            BleManager.getInstance().initScanRule(scanRuleConfig);
            BleManager.getInstance().setReConnectCount(1);
        }
    }

    /**
     * Cancels a scan that is already running so that only this callback receives results.
     */
    public void startScanBleDevice() {
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }

        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.e("fast", "scan start");
            }

            @Override
            public void onScanning(BleDevice res) {
                Log.e("fast", res.getMac() + "-" + res.getName());
                // Example: with A and B queued, the next result of any name connects A, stops the
                // scan and dequeues A; B waits until a later scan delivers a result.
                if (!pause) {
                    if (cacheDevices.size() > 0) {
                        Log.e("fast", String.valueOf(cacheDevices.size()));
                        BleDevice device = cacheDevices.get(0);
                        connectBleDevice(device);
                        stopScanBleDevice();
                        cacheDevices.remove(0);
                    } else {
                        if (whiteList.contains(res.getName())) {
                            Log.e("fast contain", res.getName());
                            connectBleDevice(res);
                            // The scan stops after the first match, so one scan connects at most
                            // one device and each further device needs another startScanBleDevice
                            // call.
                            stopScanBleDevice();
                        }
                    }
                } else {
                    if (whiteList.contains(res.getName())) {
                        cacheDevices.add(res);
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.e("fast", "scan finish");

            }
        });
    }

    public void stopScanBleDevice() {
        BleManager.getInstance().cancelScan();
    }

    public void connectBleDevice(final BleDevice bleDevice) {
        // The connect attempt is posted 100 ms later on the Looper of the thread that calls this
        // method.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
                    @Override
                    public void onStartConnect() {
                        mOnConnectListener.onConnectStart(new BlueConnectDevice(bleDevice.getDevice()));
                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        Log.e("fast", "failed");
                        mOnConnectListener.onConnectFailed(new BlueConnectDevice(bleDevice.getDevice()));
                    }

                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        Log.e("fast", "success");
                        mBleDevice = bleDevice;

                        // Notification is requested 100 ms after the connection succeeds, not
                        // inside the callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyBleDevice(bleDevice);
                            }
                        }, 100);

                    }

                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                        Log.e("fast", "disconnected");
                        // Frees the first slot holding this MAC so that a later connection can
                        // claim it.
                        for (BleHandler handler : handlers) {
                            if (handler.hasDevice() && TextUtils.equals(handler.bleDevice.getMac(), device.getMac())) {
                                handler.removeDevice();
                                break;
                            }
                        }
                        // bleDevice here is the argument given to connectBleDevice, because this
                        // callback's own parameter is named device.
                        if(connectedDevices.contains(bleDevice)){
                            connectedDevices.remove(bleDevice);
                        }

                        mOnConnectListener.onConnectionLost(new BlueConnectDevice(bleDevice.getDevice()));
                    }
                });
            }
        }, 100);
    }

    /**
     * When every slot is busy or none was registered, the link stays open but nothing subscribes
     * and onConnectSuccess is never reported; for example, with two listeners registered, a third
     * device connects silently.
     */
    private void notifyBleDevice(BleDevice bleDevice) {
        if (handlers.size() > 0) {
            BleHandler notifyHandler = null;
            for (BleHandler handler : handlers) {
                if (!handler.hasDevice()) {
                    notifyHandler = handler;
                    break;
                }
            }
            if (notifyHandler != null) {
                // The slot is claimed before notify is requested, so a second success arriving
                // meanwhile picks a different slot.
                notifyHandler.setBleDevice(bleDevice);
                BleManager.getInstance().notify(
                        bleDevice,
                        UUIDUtils.CMD_SERVICE.toString(),
                        UUIDUtils.CMD_READ_CHARACTERISTIC.toString(),
                        notifyHandler.bleNotifyCallback);
            }
        }

    }

    public int getConnectSize() {
        return connectedDevices.size();
    }

    /**
     * Sends the string's bytes in the platform default charset to mBleDevice; the write result is
     * not acted on.
     */
    public void writeToFirstDeviceWithValue(String value) {
        BleManager.getInstance().write(
                mBleDevice,
                UUIDUtils.CMD_SERVICE.toString(),
                UUIDUtils.CMD_WRITE_CHARACTERISTIC.toString(),
                value.getBytes(),
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.mOnConnectListener = onConnectListener;
    }

    /**
     * Each call appends a new slot instead of replacing one, so N calls let N devices stream at
     * the same time, each to its own listener.
     */
    public void setMultiEEGPowerDataListener(EEGPowerDataListener eegPowerDataListener) {
        BleHandler handler = new BleHandler(eegPowerDataListener);
        handlers.add(handler);
    }

    public void setParder(IParder iParder) {
        mIParder = iParder;
    }

    /**
     * Example: "A,B" gives [A, B]; pieces are not trimmed, so "A, B" gives " B". A null or empty
     * string leaves the list empty, and then no device matches.
     */
    public void setWhiteList(String whiteList) {
        this.whiteList.clear();
        if (!TextUtils.isEmpty(whiteList)) {
            String[] split = whiteList.split(",");
            for (String s : split) {
                this.whiteList.add(s);
            }
        }
        Log.e("FastBleManager", this.whiteList.toString());
    }


    @Override
    public void disconnectDeviceByMac(String mac) {
        // Searches the library's list of connected devices, so any device FastBle holds can be
        // dropped; the library's disconnect callback then frees the matching slot.
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getMac().equals(mac)) {
                BleManager.getInstance().disconnect(devices.get(i));
            }
        }
    }

    /**
     * Unlike destroy, keeps the singleton and the library initialised, so scanning can start
     * again.
     */
    public void close() {
        stopScanBleDevice();
        BleManager.getInstance().disconnectAllDevice();
    }

    /**
     * A later init builds a new instance.
     */
    public void destroy() {
        BleManager.getInstance().destroy();
        instance = null;
    }

    /**
     * Each slot builds its own Parser3 when a device is assigned, so byte streams from different
     * devices are parsed apart.
     */
    private class BleHandler implements DisconnectBlue {

        private BleDevice bleDevice;
        private EEGPowerDataListener eegPowerDataListener;
        private Parser3 parser3;

        private BleNotifyCallback bleNotifyCallback = new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.e("fast", "notify success");
                // The contains check stops duplicates when notification succeeds again after a
                // reconnect.
                if (!connectedDevices.contains(bleDevice)) {
                    connectedDevices.add(bleDevice);
                }
                mOnConnectListener.onConnectSuccess(new BlueConnectDevice(bleDevice.getDevice()));
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.e("fast", "notify failed");
                // Stops the subscription and runs the whole connect sequence again. This handler
                // is freed, so the reconnect can take it again.
                BleManager.getInstance().stopNotify(bleDevice, UUIDUtils.CMD_SERVICE.toString(), UUIDUtils.CMD_READ_CHARACTERISTIC.toString());
                connectBleDevice(bleDevice);
                removeDevice();
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // parser3 is set in setBleDevice before notify is requested, so it exists by the
                // time bytes arrive.
                parser3.parseBytes(data);
            }
        };


        public BleHandler(EEGPowerDataListener eegPowerDataListener) {
            this.eegPowerDataListener = eegPowerDataListener;
        }

        public void setBleDevice(BleDevice bleDevice) {
            this.bleDevice = bleDevice;
            // A new parser for each assignment, so nothing parsed from an earlier device carries
            // over.
            parser3 = new Parser3(eegPowerDataListener, this, this.bleDevice.getMac());
        }

        public void removeDevice() {
            bleDevice = null;
        }

        public Boolean hasDevice() {
            return !(bleDevice == null);
        }

        @Override
        public void disconnectDeviceByMac(String mac) {

        }
    }

}
