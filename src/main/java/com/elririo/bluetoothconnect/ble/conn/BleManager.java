/*
 * Scans for BLE devices whose names pass a whitelist and are not excluded by a name filter,
 * connects to them one at a time up to maxConnectSize, turns on notifications for a
 * command-response characteristic, and feeds every notification into parsers. The scan callback
 * adds each match to mSerchDevices and calls connectDevice, which picks an untried candidate and
 * opens a GATT through connectGatt. A non-empty connectingMac marks the one attempt in flight, and
 * connectDevice starts nothing while it is set. The GATT callback and MainHandler carry a device
 * through connection and service discovery to enableNotification, which reports success or failure
 * and then stops scanning when the limit is reached or tries the next candidate. A single shared
 * instance is created by init and dropped by close.
 */
package com.elririo.bluetoothconnect.ble.conn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.ble.utils.UUIDUtils;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;
import com.elririo.bluetoothconnect.parSer.Parser3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description:  BLE扫描和连接
 * <p>
 */

public class BleManager implements DisconnectBlue {
    private static final String TAG = BleManager.class.getSimpleName();
    //BLE设备连接设置
    private BluetoothAdapter blueToothAdapter;
    /**
     * Used to open GATT connections, to register and unregister the adapter-state receiver, and to
     * reach the location service; destroy sets it to null.
     */
    private Context context;
    /**
     * Shared by all connections and overwritten by each successful service discovery, so it refers
     * to the most recently discovered device.
     */
    private BluetoothGattService mDeviceService;
    private OnConnectListener mOnConnectListener;
    /**
     * Like mDeviceService, these two are set on every successful discovery, so with several
     * devices they hold the characteristics of the last one discovered.
     */
    private BluetoothGattCharacteristic cmdRespondCharacter;
    private BluetoothGattCharacteristic cmdWriteCharacter;
    /**
     * Keyed by MAC address; connectGatt adds an entry as soon as the connect call returns, and
     * each disconnect or failure path removes it.
     */
    private Map<String, BluetoothGatt> mBluetoothGatts = new ConcurrentHashMap<>();

    /**
     * One parser per MAC address, created on that device's first notification, and only when
     * eegPowerDataListener is set; only close clears it.
     */
    private Map<String, IParder> mParderMap = new ConcurrentHashMap<>();//保存的解析器设置
    /**
     * 单例模式
     */
    private static volatile BleManager instance;
    /**
     * The connection limit checked by connectDevice, by enableNotification and by every "refill"
     * step after a disconnect or failure.
     */
    private int maxConnectSize = 1;
    /**
     * Candidates that passed the whitelist and the filter; onLeScan also uses it to skip addresses
     * it has already seen.
     */
    private Map<String, BlueConnectDevice> mSerchDevices = new ConcurrentHashMap<>();//需要连接的ble设备
    /**
     * A device enters this map at STATE_CONNECTED, before service discovery, so its size also
     * counts devices still being set up.
     */
    private Map<String, BlueConnectDevice> connectDevices = new ConcurrentHashMap<>();//连接成功的设备
    /**
     * Candidates already attempted in the current round; connectDevice starts a new round once
     * this map is as large as mSerchDevices.
     */
    private Map<String, BlueConnectDevice> triedDevices = new ConcurrentHashMap<>();//已尝试连接过的设备
    /**
     * Becomes true only when startLeScan reports success, and false in stopScanBleDevice.
     */
    private boolean isScan = false;//判断是否正在扫描
    /**
     * True after a scan is requested and false after stopScanBleDevice; the receiver restarts
     * scanning on adapter power-on only while it is true.
     */
    private boolean isWaitBule = true;

    private EEGPowerDataListener eegPowerDataListener;
    /**
     * Gets the raw value of every notification from every device, in addition to the per-address
     * parser.
     */
    private IParder mIParder;
    /**
     * Stored with a trailing comma, and names are checked as name + ",", so "A,B" is stored as
     * "A,B," and a device named "B" matches through "B,".
     */
    private String filter;
    private List<String> whiteList = new ArrayList<>();//ble白名单用于连接

    /**
     * Splits on commas without trimming. An entry ending in "***" matches any name that contains
     * the rest of it, and any other entry must equal the name exactly. A null or empty string
     * leaves the list empty, and then onLeScan accepts no device.
     */
    public void setWhiteList(String whiteListStr) {
        whiteList.clear();
        if (!TextUtils.isEmpty(whiteListStr)) {
            String[] split = whiteListStr.split(",");
            for (String aSplit : split) {
                whiteList.add(aSplit);
            }
        }
    }


    /**
     * 写数据
     *
     * @param string
     */
    public void writeToFirstDeviceWithValue(String string) {
        // Requires at least one open GATT, because next() on an empty map throws
        // NoSuchElementException, and it requires a finished service discovery so that
        // cmdWriteCharacter is set; "first" means first in the ConcurrentHashMap's iteration
        // order.
        BluetoothGatt bluetoothGatt = mBluetoothGatts.values().iterator().next();
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        cmdWriteCharacter.setValue(string.getBytes());
        bluetoothGatt.writeCharacteristic(cmdWriteCharacter);

    }

    /**
     * One callback object is shared by every GATT, so each handler identifies its device by
     * gatt.getDevice().getAddress().
     */
    public BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            String address = device.getAddress();
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTING:
                    // The device is usually not in connectDevices yet, so the listener may receive
                    // null here.
                    mOnConnectListener.onConnectting(connectDevices.get(address));
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    Message message = mainHandler.obtainMessage();
                    message.what = newState;
                    message.obj = address;
                    // The delayed message carries newState as its what (STATE_CONNECTED) and the
                    // address as obj; MainHandler's STATE_CONNECTED case relies on this to call
                    // discoverServices on the main thread half a second later. The delay also lets
                    // connectGatt return and store the gatt in mBluetoothGatts before the handler
                    // looks it up.
                    mainHandler.sendMessageDelayed(message, 500);
                    // Added before discovery with RSSI 0 and no scan record, because the scan data
                    // is not kept at this point; the entry makes the device count toward
                    // maxConnectSize right away.
                    connectDevices.put(address, new BlueConnectDevice(device, 0, null, BluetoothDevice.DEVICE_TYPE_LE));
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    LogUtil.e(TAG, "STATE_DISCONNECTING");
                    // Clearing the in-flight marker lets connectDevice start another attempt.
                    if (!TextUtils.isEmpty(connectingMac) && connectingMac.equals(address)) {
                        connectingMac = "";
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Read before the map entry is removed so the listener still receives the
                    // device record.
                    BlueConnectDevice blueConnectDevice = connectDevices.get(address);
                    // Removing the GATT first means a pending MainHandler message for this address
                    // finds nothing and skips discoverServices.
                    mBluetoothGatts.remove(address);
                    gatt.disconnect();
                    gatt.close();
                    connectDevices.remove(address);
                    // If the device that dropped was the attempt in flight, the drop counts as a
                    // failed connect; otherwise an established connection was lost.
                    if (!TextUtils.isEmpty(connectingMac) && connectingMac.equals(address)) {
                        connectingMac = "";
                        if (mOnConnectListener != null) {
                            mOnConnectListener.onConnectFailed(blueConnectDevice);
                        }
                    } else {
                        if (mOnConnectListener != null) {
                            mOnConnectListener.onConnectionLost(blueConnectDevice);
                        }
                    }

                    // Refills free slots: if no scan is running, it starts one to gather
                    // candidates; otherwise it tries the next known candidate at once.
                    if (connectDevices.size() < maxConnectSize) {
                        if (!isScan) {
                            startScanBleDevice();
                        } else {
                            connectDevice();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only this one service is looked up; if discovery succeeds but the service is
                // missing, the code falls through to the failure path below.
                mDeviceService = gatt.getService(UUIDUtils.CMD_SERVICE);
                if (mDeviceService != null) {
                    cmdRespondCharacter = mDeviceService.getCharacteristic(UUIDUtils.CMD_READ_CHARACTERISTIC);
                    cmdWriteCharacter = mDeviceService.getCharacteristic(UUIDUtils.CMD_WRITE_CHARACTERISTIC);
                    // enableNotification finishes the setup and decides whether the connection
                    // counts as a success.
                    enableNotification(true, gatt, cmdRespondCharacter);

                    return;//成功找到
                }
            }
            // Failure path, reached either when discovery fails or when the command service is
            // missing.
            LogUtil.e("onServicesDiscovered", "获取服务失败");
            // Unlike the other failure paths, this clears connectingMac without checking that it
            // belongs to this device.
            connectingMac = "";
            mBluetoothGatts.remove(gatt.getDevice().getAddress());
            gatt.disconnect();
            gatt.close();
            BlueConnectDevice remove = connectDevices.remove(gatt.getDevice().getAddress());
            mOnConnectListener.onConnectFailed(remove);
            if (connectDevices.size() < maxConnectSize) {
                if (!isScan) {
                    startScanBleDevice();
                } else {
                    connectDevice();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String address = gatt.getDevice().getAddress();
            // When no listener is set and no parser exists yet, this device gets no per-address
            // parsing, but mIParder below still sees the data.
            if (!mParderMap.containsKey(address) && eegPowerDataListener != null) {
                LogUtil.e("添加解析器", address);
                // Parser3 receives this manager as its DisconnectBlue, so it can call
                // disconnectDeviceByMac for this address.
                mParderMap.put(address, new Parser3(eegPowerDataListener, BleManager.this, address));
            }
            IParder iParder = mParderMap.get(address);
            if (iParder != null) {
                iParder.parseBytes(characteristic.getValue());
            }
            if (mIParder != null) {
                mIParder.parseBytes(characteristic.getValue());
            }
        }

    };

    /**
     * Runs for every advertisement the legacy LE scan reports, so the same device can arrive many
     * times.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            String mac = bluetoothDevice.getAddress();
            // Unnamed devices are ignored because matching is done by name. Known addresses are
            // skipped until stopScanBleDevice clears mSerchDevices.
            if (TextUtils.isEmpty(bluetoothDevice.getName()) || mSerchDevices.containsKey(mac)) {
                return;
            }
            Log.e("scaning", "Scan" + bluetoothDevice.getName());
            boolean isNeedConnect = false;
            for (String name : whiteList) {
                // For example, the entry "EEG***" becomes "EEG" and accepts a device named
                // "Head-EEG2", because the check is contains rather than startsWith.
                if (name.endsWith("***")) {
                    name = name.replace("***", "");
                    if (bluetoothDevice.getName().contains(name)) {
                        isNeedConnect = true;
                        break;
                    }
                } else if (name.equals(bluetoothDevice.getName())) {
                    isNeedConnect = true;
                    break;
                }
            }
            if (!isNeedConnect) {
                return;
            }
            BlueConnectDevice blueConnectDevice = new BlueConnectDevice(bluetoothDevice, rssi, scanRecord, BluetoothDevice.DEVICE_TYPE_LE);

            // A filtered device is never added to mSerchDevices, so each of its later
            // advertisements is checked again and rejected again.
            if (!TextUtils.isEmpty(filter) && filter.contains(bluetoothDevice.getName() + ",")) {
                return;
            }
            mSerchDevices.put(mac, blueConnectDevice);
            // If an attempt is already in flight this does nothing, and the candidate waits in the
            // map for a later connectDevice call.
            connectDevice();
        }
    };
    /**
     * 要连接的标识
     */
    private volatile String connectingMac = "";
    /**
     * Bound to the main looper, so discoverServices is called on the main thread.
     */
    private MainHandler mainHandler = new MainHandler(Looper.getMainLooper());
    private Receiver mReceiver;
    /**
     * Ensures close unregisters the receiver once and only once.
     */
    private boolean mNeed2unRegister;
    private ScanSettings scanSettings;

    @SuppressLint("MissingPermission")
    private BleManager(Context context) {
        this.context = context;
        blueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        ScanSettings.Builder builder = null;
        // The M block below uses the builder created here; every device on M or later is also on
        // Lollipop or later, so the builder is never null there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //设置扫描模式
            builder =
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //设置回调类型
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            //设置蓝牙LE扫描滤波器硬件匹配的匹配模式
            builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
            // A report delay of 0 is set only when the adapter supports offloaded batching.
            if (blueToothAdapter.isOffloadedScanBatchingSupported()) {
                //设置蓝牙LE扫描的报告延迟的时间（以毫秒为单位）
                //设置为0以立即通知结果
                builder.setReportDelay(0L);
            }
            scanSettings = builder.build();
        }
        // The receiver is registered at construction and stays registered until close.
        registerReciver();
    }

    /**
     * Double-checked locking on the volatile instance. A null context returns the current
     * instance, which may be null. Once an instance exists, later contexts are ignored until close
     * sets instance back to null.
     */
    public static BleManager init(Context context) {
        if (null == instance && null != context) {
            synchronized (BleManager.class) {
                if (null == instance) {
                    instance = new BleManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Returns null before init and after close.
     */
    public static BleManager getInstance() {
        return instance;
    }

    /**
     * 开始扫描
     */
    @SuppressLint("MissingPermission")
    public void startScanBleDevice() {
        // Both version branches call the same legacy startLeScan. isScan becomes true only when
        // the call succeeds, but isWaitBule is set either way, so an adapter power-on can trigger
        // another attempt.
        if (isScan) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!isScan) {
                if (blueToothAdapter.startLeScan(mLeScanCallback)) {
                    isScan = true;
                }
            }
        } else {
            if (!isScan) {
                if (blueToothAdapter.startLeScan(mLeScanCallback)) {
                    isScan = true;
                }
            }
        }
        isWaitBule = true;
        LogUtil.e(TAG, "开始扫描4.0设备");
    }

    /**
     * 停止扫描
     */
    @SuppressLint("MissingPermission")
    public void stopScanBleDevice() {
        // Clearing both candidate maps means the next scan rediscovers every device and starts a
        // fresh round; setting isWaitBule to false stops the receiver from restarting the scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            blueToothAdapter.stopLeScan(mLeScanCallback);
            isScan = false;

        } else {
            blueToothAdapter.stopLeScan(mLeScanCallback);
            isScan = false;

        }
        mSerchDevices.clear();
        triedDevices.clear();
        LogUtil.e(TAG, "停止扫描4.0设备");
        isWaitBule = false;
    }

    /**
     * 连接搜索到的设备
     */


    private void connectDevice() {
        // Permits only one connection attempt at a time.
        if (!TextUtils.isEmpty(connectingMac)) {
            return;
        }
        BlueConnectDevice nextDevice = null;
        // Starts a new round once every candidate has been tried, and also when both maps are
        // empty. Both maps are reset to the connected devices, so those devices count as tried.
        // For example, with candidates {A,B} both tried and only A connected, both maps become
        // {A}; a device C found by the next scan is then picked.
        if (triedDevices.size() == mSerchDevices.size()) {//当连接过一轮后，可以重新连一轮
            triedDevices.clear();
            mSerchDevices.clear();
            triedDevices.putAll(connectDevices);
            mSerchDevices.putAll(connectDevices);
            if (!isScan) {
                startScanBleDevice();
            }
            return;
        }
        // Takes the first untried candidate in map order.
        for (String mac : mSerchDevices.keySet()) {
            if (!triedDevices.containsKey(mac)) {
                nextDevice = mSerchDevices.get(mac);
                break;
            }
        }
        // The candidate is marked as tried before connecting, so a failure does not bring it back
        // until the next round.
        if (nextDevice != null && connectDevices.size() < maxConnectSize
                && !connectDevices.containsKey(nextDevice.getAddress())) {
            triedDevices.put(nextDevice.getAddress(), nextDevice);
            connectGatt(nextDevice.getDevice(), nextDevice.getRssi(), nextDevice.getScanRecord());
        }
    }

    /**
     * 连接Gatt
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    private void connectGatt(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // Without a listener nothing connects, and connectingMac stays empty.
        if (mOnConnectListener == null) {
            return;
        }
        BlueConnectDevice blueConnectDevice = new BlueConnectDevice(bluetoothDevice, rssi, scanRecord, BluetoothDevice.DEVICE_TYPE_LE);
        mOnConnectListener.onConnectStart(blueConnectDevice);
        BluetoothGatt bluetoothGatt = null;
        String mac = bluetoothDevice.getAddress();
        // Set before connectGatt so that callbacks for this device that arrive during or right
        // after the call already see it as the attempt in flight.
        connectingMac = mac;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and later autoConnect is true, so the stack waits for the device to become
            // available instead of making a direct, time-limited attempt; on M it is false. Below
            // M there is no transport argument.
            bluetoothGatt = bluetoothDevice.connectGatt(context, true, mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, mBluetoothGattCallback);
        }
        mBluetoothGatts.put(mac, bluetoothGatt);
    }

    /**
     * 断开连接
     */
    @SuppressLint("MissingPermission")
    public void disconnectDevice() {
        // Closes every GATT and empties the connection maps. No listener callback is made here,
        // connectingMac is not cleared, and no rescan starts.
        if (mBluetoothGatts != null) {
            LogUtil.i("####", "=======断开蓝牙连接======");
            for (String key : mBluetoothGatts.keySet()) {
                BluetoothGatt bluetoothGatt = mBluetoothGatts.get(key);
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                }
            }
            mBluetoothGatts.clear();
            connectDevices.clear();
        }
    }

    /**
     * 断开某个蓝牙
     *
     * @param mac
     */
    @SuppressLint("MissingPermission")
    public void disconnectDevice(String mac) {
        // Closes, then disconnects, and then refills free slots before it notifies
        // onConnectionLost. The listener may get null if the address was never connected.
        BluetoothGatt bluetoothGatt = mBluetoothGatts.get(mac);
        mBluetoothGatts.remove(mac);
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt.disconnect();
        }
        BlueConnectDevice blueConnectDevice = connectDevices.get(mac);
        connectDevices.remove(mac);
        mBluetoothGatts.remove(mac);
        if (!TextUtils.isEmpty(connectingMac) && connectingMac.equals(mac)) {
            connectingMac = "";
        }
        if (connectDevices.size() < maxConnectSize) {
            if (!isScan) {
                startScanBleDevice();
            } else {
                connectDevice();
            }
        }
        if (mOnConnectListener != null) {
            mOnConnectListener.onConnectionLost(blueConnectDevice);
        }
    }

    /**
     * 设置连接过滤
     *
     * @param str
     */
    public void setFilter(String str) {
        // An empty or null value removes the filter. For example, "A,B" is stored as "A,B,", and a
        // connected device named "B" is then disconnected because "B," is contained in it.
        if (TextUtils.isEmpty(str)) {
            this.filter = null;
            return;
        }
        this.filter = str + ",";
        if (connectDevices.size() > 0) {
            // Iterates over a copy of the keys because the loop body removes entries from
            // connectDevices.
            for (String key : new ArrayList<>(connectDevices.keySet())) {
                String name = connectDevices.get(key).getName();
                if (filter.contains(name + ",")) {
                    // This call also notifies onConnectionLost and may start the next connection;
                    // the removals after it keep the device out of every map, and the filter keeps
                    // onLeScan from adding it again.
                    disconnectDevice(key);
                    mSerchDevices.remove(key);
                    connectDevices.remove(key);
                    triedDevices.remove(key);
                }
            }
        }
    }

    public int getMaxConnectSize() {
        return maxConnectSize;
    }

    public int getConnectSize() {
        return connectDevices.size();
    }

    /**
     * Existing connections are not dropped; the new limit applies at the next check.
     */
    public void setMaxConnectSize(int maxConnectSize) {
        LogUtil.e(TAG, "最大连接数量" + maxConnectSize);
        this.maxConnectSize = maxConnectSize;
    }

    public void setEegPowerDataListener(EEGPowerDataListener listener) {
        this.eegPowerDataListener = listener;
    }

    public void setParder(IParder parder) {
        this.mIParder = parder;
    }

    /**
     * 使能通知
     */
    @SuppressLint("MissingPermission")
    private void enableNotification(boolean enable, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Returns without a report or any cleanup when either the GATT or the characteristic is
        // missing.
        if (gatt == null || characteristic == null) {
            return;
        }

        // This only enables local delivery; the descriptor write below asks the device itself to
        // send notifications.
        gatt.setCharacteristicNotification(characteristic, enable);

        // UUIDUtils.CCC is used as the descriptor UUID; if the characteristic lacks that
        // descriptor, getDescriptor returns null.
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUIDUtils.CCC);
        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        // Success is decided when the descriptor write is accepted for sending, because no
        // descriptor-write callback is handled.
        if (gatt.writeDescriptor(clientConfig)) {
            LogUtil.e(TAG, " 打开通知监听");
            connectingMac = "";
            // At or above the limit, the scan stops, which also clears mSerchDevices and
            // triedDevices.
            if (connectDevices.size() >= maxConnectSize) {
                if (isScan) stopScanBleDevice();
                // Above the limit this new connection is torn down and reported as failed, and it
                // is removed from triedDevices.
                if (connectDevices.size() > maxConnectSize) {
                    gatt.disconnect();
                    gatt.close();
                    mBluetoothGatts.remove(gatt.getDevice().getAddress());
                    BlueConnectDevice remove = connectDevices.remove(gatt.getDevice().getAddress());
                    //并移除connect，避免每次连接2次
                    triedDevices.remove(gatt.getDevice().getAddress());
                    mOnConnectListener.onConnectFailed(remove);
                } else {

                    if (mOnConnectListener != null) {
                        String address = gatt.getDevice().getAddress();
                        mOnConnectListener.onConnectSuccess(connectDevices.get(address));
                    }
                }
            } else {
                //这个连接数低于可连接数
                if (mOnConnectListener != null) {
                    String address = gatt.getDevice().getAddress();
                    mOnConnectListener.onConnectSuccess(connectDevices.get(address));
                }
                connectDevice();
            }
        } else {
            // The descriptor write was rejected, so the device is torn down the same way as in the
            // other failure paths, and then free slots are refilled.
            gatt.disconnect();
            gatt.close();
            mBluetoothGatts.remove(gatt.getDevice().getAddress());
            if (!TextUtils.isEmpty(connectingMac) && connectingMac.equals(gatt.getDevice().getAddress())) {
                connectingMac = "";
            }
            BlueConnectDevice remove = connectDevices.remove(gatt.getDevice().getAddress());
            mOnConnectListener.onConnectFailed(remove);
            if (connectDevices.size() < maxConnectSize) {
                if (!isScan) {
                    startScanBleDevice();
                } else {
                    connectDevice();
                }
            }
        }
    }

    /**
     * Listens for adapter power changes and restarts scanning when the adapter comes back on.
     */
    private class Receiver extends BroadcastReceiver {

        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra gives 0, which matches no case.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                        // TURNING_ON also triggers a scan; if startLeScan fails that early, isScan
                        // stays false and the later STATE_ON broadcast tries again.
                        case BluetoothAdapter.STATE_TURNING_ON:
                            if (isWaitBule) {
                                if (isScan) {//先关闭了蓝牙扫描
                                    connectingMac = "";
                                    // stopScanBleDevice sets isWaitBule to false, and
                                    // startScanBleDevice on the next line sets it back to true.
                                    stopScanBleDevice();
                                }
                                startScanBleDevice();
                            }
                            break;
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 检查是否需要gps权限
     * 非4.0不需要处理
     */
    private void onCheckGps() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (checkGPSIsOpen()) {
            return;
        }
        if (context instanceof Activity) {
            new AlertDialog.Builder(context).setTitle("提示")
                    .setMessage("手机扫描蓝牙需要打开定位功能").setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (context instanceof Activity) {
                                ((Activity) context).finish();
                            }
                        }
                    }).setPositiveButton("前往设置",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            if (context instanceof Activity) {
                                ((Activity) context).startActivityForResult(intent, 1);

                            } else {
                                context.startActivity(intent);
                            }
                        }
                    }).setCancelable(false).show();
        } else {
            LogUtil.e(TAG, "4.0蓝牙扫描需要打开Gps");
        }
    }

    @SuppressLint({"WrongConstant", "MissingPermission"})
    private boolean checkGPSIsOpen() {
        // Only the GPS provider is checked; a missing LocationManager counts as off.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private final class MainHandler extends Handler {
        MainHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Matches the what set in onConnectionStateChange, where newState is
                // BluetoothProfile.STATE_CONNECTED.
                case BluetoothProfile.STATE_CONNECTED:
                    // msg.obj holds the address string that was put there in
                    // onConnectionStateChange.
                    BluetoothGatt bluetoothGatt = mBluetoothGatts.get(msg.obj);
                    if (bluetoothGatt != null) {//有可能已经断开
                        // If discoverServices cannot start, the device is torn down and reported
                        // as failed, and free slots are refilled, as in the callback's failure
                        // paths.
                        boolean result = bluetoothGatt.discoverServices();
                        if (!result) {//不成功，重置，尝试连接的标识为空
                            bluetoothGatt.disconnect();
                            bluetoothGatt.close();
                            mBluetoothGatts.remove(msg.obj);
                            if (!TextUtils.isEmpty(connectingMac) && connectingMac.equals(msg.obj)) {
                                connectingMac = "";
                            }
                            BlueConnectDevice remove = connectDevices.remove(msg.obj);
                            mOnConnectListener.onConnectFailed(remove);
                            if (connectDevices.size() < maxConnectSize) {
                                if (!isScan) {
                                    startScanBleDevice();
                                } else {
                                    connectDevice();
                                }
                            }

                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }


    /**
     * Stops scanning, closes every GATT, clears all maps and unregisters the receiver once.
     * Setting instance to null makes the next init build a new manager, which registers its own
     * receiver. Listeners and settings stay in place until destroy.
     */
    public void close() {
        stopScanBleDevice();
        disconnectDevice();
        mParderMap.clear();
        connectDevices.clear();
        mSerchDevices.clear();
        triedDevices.clear();
        if (mNeed2unRegister) {
            mNeed2unRegister = !mNeed2unRegister;
            context.unregisterReceiver(mReceiver);
        }
        instance = null;

        isWaitBule = false;
        connectingMac = "";
    }

    /**
     * Also drops the listeners, the whitelist, the filter and the context. Without the context,
     * this object cannot connect or register again, so a new manager has to come from init.
     */
    public void destroy() {
        close();
        mIParder = null;
        eegPowerDataListener = null;
        mOnConnectListener = null;
        whiteList.clear();
        filter = "";
        context = null;
    }

    public void setOnConnectListener(OnConnectListener listener) {
        this.mOnConnectListener = listener;
    }

    /**
     * Reuses one Receiver object and marks it for close to unregister.
     */
    private void registerReciver() {
        if (mReceiver == null) {
            mReceiver = new Receiver();
        }
        //注册广播，监听系统蓝牙设置
        IntentFilter stateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mReceiver, stateChangeFilter);
        mNeed2unRegister = true;
    }

    /**
     * 断开蓝牙接口
     *
     * @param mac 断开连接的蓝牙设备
     */
    @Override
    public void disconnectDeviceByMac(String mac) {
        disconnectDevice(mac);
    }
}
