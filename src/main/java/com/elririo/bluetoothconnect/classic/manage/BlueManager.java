/*
 * Drives a single classic Bluetooth RFCOMM connection through a process-wide singleton, from
 * scanning to reconnecting. init builds the instance and registers one receiver for adapter-state,
 * device-found and discovery-finished broadcasts. A scan moves the shared mCurrStatus from FREE to
 * DISCOVERING, and each bonded device that passes the whitelist and filter is queued in
 * needConnectDevice. With auto-connect on, that device is handed to connectDevice, which runs
 * ConnectDeviceRunnable on the executor. After a successful connect, ReadRunnable feeds the parser
 * one byte at a time; after a failure or a lost connection, connectBondDevice tries another queued
 * device or starts a new scan. Status, the socket and its streams are shared between the main
 * thread and the executor threads.
 */
package com.elririo.bluetoothconnect.classic.manage;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.classic.Constants;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.bean.MessageBean;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.classic.listener.OnSearchDeviceListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Manager Blue Device
 */

public class BlueManager  implements DisconnectBlue {
    /**
     * FREE is the only state from which searchDevices starts a scan, and CONNECTED is the only
     * state in which connectDevice refuses a new connection.
     */
    private enum STATUS {
        DISCOVERING, CONNECTED, CONNECTING, FREE
    }

    /**
     * Volatile because the broadcast receiver, the connect task and ReadRunnable's wait loop all
     * read or write it from different threads.
     */
    private volatile STATUS mCurrStatus = STATUS.FREE;

    private static final String TAG = BlueManager.class.getSimpleName();

    private BluetoothAdapter mBluetoothAdapter;

    private Context mContext;
    private BluetoothSocket mSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static int DEFAULT_BUFFER_SIZE = 256;
    /**
     * Loop condition for ReadRunnable: connectDevice, closeDevice, close and pauseBlue(false, ...)
     * clear it to stop reading, and ReadRunnable sets it back to true when it starts.
     */
    private volatile boolean mReadable = true;
    private Queue<MessageBean> mMessageBeanQueue = new LinkedBlockingQueue<>();
    /**
     * The cached pool runs connect, read and write tasks on their own threads, so blocking socket
     * calls never run on the caller's thread.
     */
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();
    private static final String DEVICE_HAS_NOT_BLUETOOTH_MODULE = "device has not bluetooth module!";//设备没有蓝牙模块
    private volatile Receiver mReceiver = new Receiver();
    /**
     * Holds the bonded devices found in the current scan. It is cleared when a scan starts and
     * handed to onSearchCompleted; if it is empty when discovery finishes, a rescan is scheduled.
     */
    private List<BlueConnectDevice> mBondedList = new ArrayList<>();
    /**
     * Connection candidates keyed by MAC address, modified by the receiver and by the connect
     * threads. It is cleared at each scan start, and an entry is removed after its connect
     * succeeds, fails or its address is rejected.
     */
    private Map<String, BlueConnectDevice> needConnectDevice = new ConcurrentHashMap<>();
    private static volatile BlueManager blueManager;

    /**
     * Double-checked locking on the volatile field means only one instance is built, and so only
     * one set of receiver registrations exists. When no instance exists and context is null, the
     * method returns null.
     */
    public static BlueManager init(Context context) {
        if (blueManager == null && context != null) {
            synchronized (BlueManager.class) {
                if (blueManager == null) {
                    blueManager = new BlueManager(context);
                }
            }
        }
        return blueManager;
    }

    /**
     * Returns null before init and after close, because close clears the field.
     */
    public static BlueManager getInstance() {
        return blueManager;
    }

    private BlueManager(Context context) {
        mContext = context;
        // The default adapter is null on hardware without Bluetooth; startScanDevice then throws,
        // and searchDevices reports the error to the search listener.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReciver();
    }

    private OnConnectListener onConnectListener;

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    public void setOnSearchDeviceListener(OnSearchDeviceListener onSearchDeviceListener) {
        this.mOnSearchDeviceListener = onSearchDeviceListener;
    }

    public STATUS getConnectStatus() {
        return mCurrStatus;
    }

    //开启蓝牙扫描设备
    public void startScanDevice() {
        // Auto-connect is switched on before anything else, so both paths below can go on to
        // connect.
        autoConnect = true;
        if (mBluetoothAdapter == null) {
            throw new NullPointerException(DEVICE_HAS_NOT_BLUETOOTH_MODULE);
        }

        if (!mBluetoothAdapter.isEnabled()) {
            // When the adapter is off, this only requests enabling; the later STATE_ON broadcast
            // reaches searchDevices through the receiver.
            mBluetoothAdapter.enable();

        } else {
            searchDevices();
        }


    }

    private boolean autoConnect = false;//是否开启自动连接功能

    //设置是否要开始连接设备
    public void setCanConnect(boolean canConnect) {
        // Turning auto-connect off drops an active DISCOVERING state back to FREE. It neither
        // cancels discovery nor closes an open socket, but a ConnectDeviceRunnable still in
        // progress checks this flag before and after its blocking connect.
        this.autoConnect = canConnect;
        if (!canConnect) {
            if (mCurrStatus == STATUS.DISCOVERING) {
                mCurrStatus = STATUS.FREE;
            }
        }
    }

    public boolean isCanConnect() {
        return autoConnect;
    }

    private OnSearchDeviceListener mOnSearchDeviceListener;

    //扫描3.0设备
    public void searchDevices() {
        // Both this guard and the FREE check below make repeated calls harmless while a scan or
        // connection is in progress; any exception inside is only printed.
        if (!autoConnect) {
            return;
        }
        try {

            if (mCurrStatus != STATUS.FREE) {//如果当前的状态处于非free的状态，将不对设备进行扫描
                return;
            }
            mCurrStatus = STATUS.DISCOVERING;
            // The pending candidates from an earlier scan are dropped, so only devices found in
            // this scan get auto-connected.
            needConnectDevice.clear();
            if (mBondedList == null) {
                mBondedList = new ArrayList<>();
            }
            if (mBluetoothAdapter == null && mOnSearchDeviceListener != null) {
                mOnSearchDeviceListener.onError(new NullPointerException(DEVICE_HAS_NOT_BLUETOOTH_MODULE));
                return;
            }
            mBondedList.clear();
            // An adapter that is already discovering is left as it is instead of being restarted.
            if (!mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.startDiscovery();
            }
            if (mOnSearchDeviceListener != null) {
                mOnSearchDeviceListener.onStartDiscovery();
            }
            LogUtil.e(TAG, "开始扫描3.0设备");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same receiver is registered once for each action, and mNeed2unRegister tells close that
     * it must unregister it.
     */
    private void registerReciver() {
        if (mReceiver == null) {
            mReceiver = new Receiver();
        }
        IntentFilter stateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, stateChangeFilter);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter);
        mNeed2unRegister = true;
    }

    @SuppressWarnings("WeakerAccess")
    private boolean mNeed2unRegister;

    //接收蓝牙广播消息
    @SuppressLint("MissingPermission")
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                switch (action) {
                    // Setting FREE lets searchDevices run again. When nothing bonded was found and
                    // auto-connect is on, a new scan starts 3000 ms later, which makes this a
                    // polling loop until a device appears.
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {//扫描结束
                        if (mOnSearchDeviceListener != null) {
                            mOnSearchDeviceListener.onSearchCompleted(mBondedList, mBondedList);
                        }
                        mCurrStatus = STATUS.FREE;
                        if (mBondedList.size() == 0 && autoConnect) {
                            // A receiver registered without a handler runs on the main thread, so
                            // this Handler posts the rescan back to the main looper.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    searchDevices();
                                }
                            }, 3000);
                        }

                    }
                    break;
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {//开始扫描设备
                        if (mOnSearchDeviceListener != null) {
                            mOnSearchDeviceListener.onStartDiscovery();
                        }
                    }
                    break;
                    case BluetoothDevice.ACTION_FOUND: {//扫描发现设备的广播
                        // Unpaired devices are skipped entirely; the scan only serves to find
                        // paired devices that are in range.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        int state = device.getBondState();
                        // only bonded devices are taken into account
                        if (state == BluetoothDevice.BOND_BONDED) {
                            if (mBondedList == null) return;
                            // The whitelist is stored as ",A,B,", so ",name," matches only whole
                            // entries. For example, setWhiteList("A,B") accepts "A" and rejects
                            // "AB".
                            if (!TextUtils.isEmpty(whiteList)) {
                                if (!whiteList.contains("," + device.getName() + ",")) {
                                    return;
                                }
                            }
                            // The filter is stored as "X,Y," and the check uses "name,", so "Y" is
                            // skipped. Because there is no leading comma, a name that ends another
                            // entry also matches, e.g. "Y" against "XY,".
                            if (!TextUtils.isEmpty(filter)) {
                                if (filter.contains(device.getName() + ",")) {
                                    return;
                                }
                            }
                            // Short.MIN_VALUE marks a broadcast that carried no RSSI.
                            int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                            BlueConnectDevice blueConnectDevice = new BlueConnectDevice(device, rssi, null, 2);
                            mBondedList.add(blueConnectDevice);
                            needConnectDevice.put(device.getAddress(), blueConnectDevice);
                            // Only the first device found while DISCOVERING starts a connection.
                            // connectDevice sets CONNECTING, so devices found later stay queued in
                            // needConnectDevice for connectBondDevice.
                            if (autoConnect && mCurrStatus == STATUS.DISCOVERING) {
                                connectDevice(blueConnectDevice);
                            }
                        }
                    }
                    break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED: {//蓝牙状态的改变
                        // A missing extra defaults to 0, which matches no case. Only STATE_ON is
                        // acted on, and its scan still needs auto-connect to be on.
                        int blue_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        switch (blue_state) {
                            case BluetoothAdapter.STATE_ON:

                                searchDevices();
                                break;
                        }
                    }
                    break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // A null action makes the string switch throw NullPointerException; that exception
                // and any other failure in the handler are only printed here.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs one blocking RFCOMM connect attempt on an executor thread, then either starts reading
     * or, on failure, moves on to the next candidate.
     */
    private class ConnectDeviceRunnable implements Runnable {
        private BlueConnectDevice blueConnectDevice;

        public ConnectDeviceRunnable(BlueConnectDevice blueConnectDevice) {
            this.blueConnectDevice = blueConnectDevice;
        }

        @SuppressWarnings("WeakerAccess")
        @Override
        public void run() {
            try {
                BluetoothDevice device = this.blueConnectDevice.getDevice();
                // Discovery is cancelled before connecting because ongoing discovery slows
                // connection attempts down.
                mBluetoothAdapter.cancelDiscovery();
                mCurrStatus = STATUS.FREE;
                LogUtil.e(TAG, "prepare to connect: " + device.getAddress() + " " + device.getName());
                // The flag is checked both here and after connect(), so setCanConnect(false)
                // during the blocking connect closes the new socket and reports onConnectFailed.
                if (autoConnect) {
                    mSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(Constants.STR_UUID));
                    // Blocks until the link is up; a timeout or refusal throws IOException, which
                    // goes to the catch block below.
                    mSocket.connect();

                    if (onConnectListener != null) {
                        onConnectListener.onConnectting(blueConnectDevice);
                    }
                    mInputStream = mSocket.getInputStream();
                    mOutputStream = mSocket.getOutputStream();
                    mCurrStatus = STATUS.CONNECTED;
                    if (!autoConnect) {
                        mSocket.close();
                        mOutputStream = null;
                        mInputStream = null;
                        mCurrStatus = STATUS.FREE;
                        if (onConnectListener != null) {
                            onConnectListener.onConnectFailed(blueConnectDevice);
                        }
                        return;
                    }
                    // The device is connected, so it is removed from the pending candidates and
                    // connectBondDevice will not try it again.
                    needConnectDevice.remove(this.blueConnectDevice.getAddress());
                    if (onConnectListener != null) {
                        onConnectListener.onConnectSuccess(blueConnectDevice);
                        if (parser != null) {
                            parser.setMac(this.blueConnectDevice.getAddress());
                        }
                    }
                    // A single ReadRunnable is reused across connections; only its device
                    // reference is updated before it is resubmitted.
                    if (readRunnable == null) {
                        readRunnable = new ReadRunnable();
                    }
                    readRunnable.setBlueConnectDevice(blueConnectDevice);
                    mExecutorService.submit(readRunnable);
                } else {
                    mSocket.close();
                    if (onConnectListener != null) {
                        onConnectListener.onConnectFailed(blueConnectDevice);
                    }
                }

            } catch (Exception e) {
                // On failure, the listener is told, the streams and socket are closed, status
                // returns to FREE and this device is dropped. connectBondDevice then tries another
                // pending device or rescans.
                e.printStackTrace();
                onConnectListener.onConnectFailed(blueConnectDevice);
                try {
                    if (mInputStream != null) {
                        mInputStream.close();
                    }
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                    if (mSocket != null) {
                        mSocket.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                mCurrStatus = STATUS.FREE;
                needConnectDevice.remove(this.blueConnectDevice.getAddress());
                connectBondDevice();
            }
        }
    }


    private ReadRunnable readRunnable;
    private String filter;//blue filter is not connect !

    public boolean isConnected() {
        return mCurrStatus == STATUS.CONNECTED;
    }

    /**
     * An empty value clears the filter; otherwise a trailing comma is added to match the check in
     * the receiver. If the device currently connected is now filtered, it is removed from the
     * pending map and disconnected.
     */
    public void setFilter(String filter) {
        if (TextUtils.isEmpty(filter)) {
            this.filter = null;
        } else {
            this.filter = filter + ",";
            if (isConnected() && this.filter.contains(mSocket.getRemoteDevice().getName() + ",")) {
                needConnectDevice.remove(mSocket.getRemoteDevice().getAddress());
                closeDevice();
            }
        }
    }


    /**
     * An empty string means no whitelist, so every bonded device passes.
     */
    private String whiteList = "";

    //设置白名单
    public void setWhiteList(String list) {
        if (TextUtils.isEmpty(list)) {
            this.whiteList = "";
        } else {
            this.whiteList = "," + list + ",";
        }
    }


    @Override
    public void disconnectDeviceByMac(String mac) {
        // The comparison uses String.equals, so mac must be written in the same case as the
        // socket's remote address.
        if (mSocket != null && mSocket.getRemoteDevice().getAddress().equals(mac)) {
            closeDevice();
        }
    }

    /**
     * Acts only when CONNECTED, the adapter is enabled and the socket reports connected. Closing
     * the socket makes a blocked read in ReadRunnable throw, so its catch path runs, and with
     * auto-connect still on that leads to a reconnect.
     */
    @SuppressLint("MissingPermission")
    public void closeDevice() {
        try {
            if (mCurrStatus == STATUS.CONNECTED) {
                this.mReadable = false;
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mSocket != null && mSocket.isConnected()) {
                    this.mSocket.close();
                    this.mSocket = null;
                    if (readRunnable != null)
                        readRunnable = null;
                    mCurrStatus = STATUS.FREE;
                } else {
                    LogUtil.e("blue", "closeDevice faield please check bluetooth is enable and the mSocket is connected !");
                }
            } else {
                LogUtil.e("blue", "the bluetooth is not conencted ! please connect devices !");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Streams the connected socket's input into the parser until reading is stopped, the stream
     * ends, or an exception marks the connection as lost.
     */
    private class ReadRunnable implements Runnable {
        BlueConnectDevice blueConnectDevice;

        void setBlueConnectDevice(BlueConnectDevice blueConnectDevice) {
            this.blueConnectDevice = blueConnectDevice;
        }

        @Override
        public void run() {
            try {

                mReadable = true;
                // Busy-waits until the connect task has set CONNECTED; if mReadable is cleared
                // first, the wait ends and the read loop below exits at once.
                while (mCurrStatus != STATUS.CONNECTED && mReadable)
                    ;
                checkNotNull(mInputStream);
                // With a one-byte buffer each read hands exactly one byte to parser.parseByte.
                // When read returns -1 at end of stream, the loop ends without running the catch
                // path.
                byte[] buffer = new byte[1];
                int count;
                while (mReadable && (count = mInputStream.read(buffer)) != -1) {
                    // When no parser is set, bytes are read and thrown away, which still keeps the
                    // stream drained.
                    if (count > 0 && parser != null) {
                        parser.parseByte(buffer[0]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any read exception, including the one caused by closing the socket, is reported
                // as a lost connection and followed by a reconnect attempt.
                if (onConnectListener != null)//如果检测到连接丢失！调用该方法
                {
                    onConnectListener.onConnectionLost(blueConnectDevice);
                }
                mCurrStatus = STATUS.FREE;
                connectBondDevice();
            }

        }
    }

    /**
     * Runs only while auto-connect is on and the adapter is enabled. The map's order is unspecified,
     * so any one pending candidate is tried; with none pending, a new scan starts.
     */
    private void connectBondDevice() {
        // Auto-connect stays active until it is switched off, so every failure or lost connection
        // ends up here again.
        if (autoConnect && mBluetoothAdapter.isEnabled()) {//如果允许连接那么就应手工的断开连接才会关闭自动连接的功能，否则该功能将一直运行
            if (needConnectDevice.size() > 0) {//如果存在扫描到还没来得及连接的设备，那么将连接该设备
                Set<String> strings = needConnectDevice.keySet();
                // The map's iteration order is unspecified, so this takes whichever key comes
                // first and then stops.
                for (String s : strings) {
                    connectDevice(needConnectDevice.get(s));
                    break;
                }
            } else {//如果找不到没有连接或者没有扫描到设备，那么就尝试进行设备搜索
                searchDevices();
            }
        }

    }


    /**
     * Refuses to start while CONNECTED. The address is checked with checkBluetoothAddress, which
     * accepts only uppercase colon-separated form such as "00:11:22:AA:BB:CC".
     */
    public void connectDevice(BlueConnectDevice blueConnectDevice) {
        LogUtil.e("connectDevice", blueConnectDevice.getName());
        try {
            if (mCurrStatus != STATUS.CONNECTED) {
                mCurrStatus = STATUS.CONNECTING;
                if (blueConnectDevice == null || TextUtils.isEmpty(blueConnectDevice.getAddress())) {
                    throw new IllegalArgumentException("mac address is null or empty!");
                } else if (!BluetoothAdapter.checkBluetoothAddress(blueConnectDevice.getAddress())) {
                    throw new IllegalArgumentException("mac address is not correct! make sure it's upper case!");
                } else {
                    // Clearing mReadable makes any read loop from an earlier connection exit
                    // before the new socket replaces the old one.
                    mReadable = false;

                    if (onConnectListener != null) {
                        onConnectListener.onConnectStart(blueConnectDevice);
                        ConnectDeviceRunnable connectDeviceRunnable = new ConnectDeviceRunnable(blueConnectDevice);
                        checkNotNull(mExecutorService);
                        mExecutorService.submit(connectDeviceRunnable);
                    }
                }
            } else {

                LogUtil.e("blue", "the blue is connected !");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Status goes back to DISCOVERING so that devices found later in the running scan
            // still auto-connect. The rejected entry is dropped and connectBondDevice tries
            // another pending device.
            mCurrStatus = STATUS.DISCOVERING;
            needConnectDevice.remove(blueConnectDevice.getAddress());
            connectBondDevice();
        }
    }

    public void pauseBlue(boolean pauseread, boolean pausewriter) {
        // Only the first argument is used. Passing false stops ReadRunnable after its current read
        // returns, and passing true does not restart a loop that has already ended.
        this.mReadable = pauseread;
    }


    /**
     * Tears down the singleton: cancels discovery, unregisters the receiver, stops reading, closes
     * the socket and streams, shuts down the executor and clears the static instance so that init
     * builds a new one. An exception stops the remaining steps and only nulls mSocket.
     */
    public void close() {

        try {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.cancelDiscovery();
                mBluetoothAdapter = null;
                blueManager = null;
            }

            if (mNeed2unRegister) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                // Flipping the flag stops a second close from unregistering the receiver again,
                // which would throw.
                mNeed2unRegister = !mNeed2unRegister;
            }
            if (mMessageBeanQueue != null) {
                mMessageBeanQueue.clear();
                mMessageBeanQueue = null;
            }

            this.mReadable = false;
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mExecutorService != null) {
                // shutdown lets running tasks finish but refuses new ones; the field is then set
                // to null.
                mExecutorService.shutdown();
                mExecutorService = null;
            }
            mBondedList = null;
            mReceiver = null;

            blueManager = null;
            mCurrStatus = STATUS.FREE;
            autoConnect = false;

        } catch (Exception e) {
            e.printStackTrace();
            mSocket = null;
        }
    }

    public void write(byte[] bytes) {
        // The bytes are not written here but passed through writeBytes to the shared writeRunable,
        // which reads the field when it runs on the executor.
        writeBytes = bytes;
        mExecutorService.submit(writeRunable);
    }

    private byte[] writeBytes;
    Runnable writeRunable = new Runnable() {
        @Override
        public void run() {
            // Without an open output stream, meaning no connection has been made yet, the write is
            // silently skipped.
            if (mOutputStream == null) return;
            try {
                mOutputStream.write(writeBytes);
            } catch (IOException e) {
                try {
                    // A failed write closes only the output stream; the socket, the status and the
                    // read loop are left as they are.
                    mOutputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
    };

    private void checkNotNull(Object object) {
        if (object == null) throw new NullPointerException();
    }

    private IParder parser;

    /**
     * The parser receives every byte read from the socket and, after a successful connect, the
     * device's MAC address.
     */
    public void setParser(IParder parser) {
        this.parser = parser;
    }
}
