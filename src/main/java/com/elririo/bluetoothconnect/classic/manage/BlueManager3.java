/*
 * Keeps classic Bluetooth RFCOMM links to bonded devices whose names pass a whitelist, as a
 * process-wide singleton made by init and reached through getInstance. startConnect, or the
 * adapter turning on, calls connectBondDevice, which fills a queue of matching bonded devices;
 * startConnecting takes the head of that queue and connectDevice hands it to one shared runnable
 * on a thread pool. After each success, failure or loss the chain moves to the next queued device,
 * or rescans six seconds later when the queue is empty. Each connected socket gets its own
 * blocking reader that feeds bytes to the parsers. Connected devices and sockets are kept in maps
 * keyed by MAC address, which enforce maxConnectSize and are read by all of these threads.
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
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;
import com.elririo.bluetoothconnect.parSer.Parser3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 经典蓝牙管理类，应用<br>
 * 1.应用初始化时初始化蓝牙管理类，init(context);<br>
 * 2.设置回调监听，OnConnectLisenter,用来监听蓝牙连接是否成功、断开。<br>
 * 3.设置已连接设备最大值，默认为1.<br>
 * 4.设置数据解析器：IParser.<br>
 *注：本类功能：1.自动连接白名单收藏库设备并解析连接内容。<br>
 *   2.手动连接单个设备。
 */

public class BlueManager3 implements DisconnectBlue {
    private static final String TAG = BlueManager3.class.getSimpleName();
    //是否需要注销广播接收器
    private boolean mNeed2unRegister;
    /**
     * Volatile so the double-checked locking in init never hands out a partly built instance.
     */
    private static volatile BlueManager3 blueManager;
    private Context mContext;
    /**
     * Recreated by connectBondDevice once closeConnect has shut it down, so connecting can start
     * again after a close.
     */
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Queue of whitelisted bonded devices waiting to be tried; startConnecting always takes index
     * 0, and entries are removed on success, failure or loss.
     */
    private List<BlueConnectDevice> mBondedList = new CopyOnWriteArrayList<>();
    /**
     * Connected devices keyed by MAC address; its size is compared with maxConnectSize before and
     * after each connect.
     */
    private Map<String, BluetoothDevice> mConnectedList = new ConcurrentHashMap<String, BluetoothDevice>();
    /**
     * Sockets keyed by the same MAC addresses, so disconnectDeviceByMac and closeConnect can close
     * them.
     */
    private Map<String, BluetoothSocket> mConnectedSoket = new ConcurrentHashMap<String, BluetoothSocket>();
    private int maxConnectSize = 1;
    private volatile Receiver mReceiver = new Receiver();
    private static final String DEVICE_HAS_NOT_BLUETOOTH_MODULE = "device has not bluetooth module!";
    private OnConnectListener onConnectListener;
    private static int DEFAULT_BUFFER_SIZE = 256;
    private boolean autoConnect = false;
    private EEGPowerDataListener eegPowerDataListener;//解析监听
    private String filter;
    private List<String> whiteList = new ArrayList<>();
    private IParder mIParder;
    /**
     * One parser per MAC address, created in readData; closeConnect clears it so later links get
     * new parsers.
     */
    private Map<String, IParder> mParderMap = new ConcurrentHashMap<>();
    private ConnectDeviceRunnable connectDeviceRunnable;
    public static BlueManager3 init(Context context) {
        // Only the first call with a non-null context builds the instance; before that, a null
        // context makes this return null, and later calls ignore their context.
        if (blueManager == null && context != null) {
            synchronized (BlueManager3.class) {
                if (blueManager == null) {
                    blueManager = new BlueManager3(context);
                }
            }
        }
        return blueManager;
    }

    public static BlueManager3 getInstance() {
        return blueManager;
    }

    /**
     * 构造器：初始化 BluetoothAdapter ，注册监听
     *
     * @param context 上下文
     */
    private BlueManager3(Context context) {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectDeviceRunnable = new ConnectDeviceRunnable();
        registerReciver();
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    /**
     * Stops repeated startConnect calls from starting a second scan chain; only stopConnecting and
     * close reset it.
     */
    private boolean isConnecting = false;

    /**
     * 开始连接
     */
    public void startConnect() {
        // Set before the isConnecting check, so a call made after stopConnecting turns
        // auto-connect back on even when it returns early.
        autoConnect = true;
        if (isConnecting) {
            //不再连接
            return;
        }
        // enable() only asks the adapter to turn on; when it does, the receiver's STATE_ON branch
        // calls connectBondDevice again.
        if (mBluetoothAdapter == null) {
            throw new NullPointerException(DEVICE_HAS_NOT_BLUETOOTH_MODULE);
        }
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        isConnecting = true;
        connectBondDevice();
    }

    /**
     * 设置最大连接数，默认为1
     *
     * @param max 最大连接数
     */
    public void setMaxConnectSize(int max) {
        this.maxConnectSize = max;
    }

    /**
     * 是否可继续连接
     *
     * @return 是否可继续连接
     */
    public boolean isCanConnect() {
        return autoConnect;
    }

    /**
     * 获取已连接设备数量
     *
     * @return 已连接设备数量
     */
    public int getConnectSize() {
        return mConnectedList.size();
    }

    /**
     * Built on the thread that constructs the singleton and uses that thread's looper, so the
     * delayed rescans in startConnecting run there.
     */
    private Handler mHandler = new Handler();

    /**
     * 检测已匹配设备，逐个连接的设备进行数据接收解析
     */
    public void connectBondDevice() {
        LogUtil.e(TAG, "Search Bond Device");
        if (!autoConnect) {
            return;
        }
        // closeConnect shuts the pool down, so a new pool is needed before connectDevice can run
        // the connect runnable again.
        if (mExecutorService.isShutdown()) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        try {
            if (!autoConnect) {
                return;
            }
            //如果蓝牙打开且连接数没到达上限则继续
            if (!mBluetoothAdapter.enable() || maxConnectSize <= mConnectedList.size()) {
                return;
            }
            // The bonded set is only read again when the queue is empty, so devices still waiting
            // are not added twice.
            if (mBondedList.size() == 0) {
                Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice bondedDevice : bondedDevices) {
                    if (mConnectedList.containsKey(bondedDevice.getAddress())) {
                        continue;
                    }
                    boolean isNeedConnect = false;
                    // Entries ending in "***" match as substrings and all others must equal the
                    // name exactly. For example, "Mind***" becomes "Mind" and matches "MindWave
                    // 01", while "MindWave" matches only a device named exactly "MindWave".
                    for (String whiteName : whiteList) {
                        if (whiteName.endsWith("***")) {
                            whiteName = whiteName.replace("***", "");
                            if (bondedDevice.getName().contains(whiteName)) {
                                isNeedConnect = true;
                                break;
                            }
                        } else if (whiteName.equals(bondedDevice.getName())) {
                            isNeedConnect = true;
                            break;
                        }
                    }
                    if (!isNeedConnect) {
                        continue;
                    }
                    BlueConnectDevice blueConnectDevice = new BlueConnectDevice(bondedDevice);
                    mBondedList.add(blueConnectDevice);
                    LogUtil.e(TAG, "发现已绑定设备" + bondedDevice.getName());
                }
            }
            // autoConnect is checked again because stopConnecting may run on another thread while
            // the bonded set is being read.
            if (autoConnect) {
                startConnecting();
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册蓝牙状态监听，当蓝牙开启时继续连接已绑定设备
     */
    private void registerReciver() {
        // close sets the receiver to null, so registering again after close needs a new instance.
        if (mReceiver == null) {
            mReceiver = new Receiver();
        }
        IntentFilter stateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, stateChangeFilter);
        mNeed2unRegister = true;
    }

    /**
     * 蓝牙广播接收器<br>
     * 蓝牙状态改变
     */
    private class Receiver extends BroadcastReceiver {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // Only STATE_ON leads anywhere, and connectBondDevice returns at once
                        // unless autoConnect is set.
                        int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        switch (blueState) {
                            case BluetoothAdapter.STATE_ON:
                                connectBondDevice();
                                break;
                        }

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置过滤文字
     *
     * @param filter 包含的文字集合
     */
    public void setFilter(String filter) {
        if (TextUtils.isEmpty(filter)) {
            this.filter = null;
            return;
        }
        // A non-empty value is stored with a trailing comma, for example "EEG" becomes "EEG,"; an
        // empty or null value clears it to null.
        this.filter = filter + ",";
    }

    /**
     * 设置自动连接白名单，如果传入带***的，意思是包含
     *
     * @param whiteList 白名单列表字符串,分隔符为 "," (逗号)
     */
    public void setWhiteList(String whiteList) {
        this.whiteList.clear();
        if (!TextUtils.isEmpty(whiteList)) {
            // Names are split on commas without trimming, so "A, B" stores " B" with a leading
            // space, and that entry only matches a device whose name starts with a space.
            String[] split = whiteList.split(",");
            for (String name : split) {
                this.whiteList.add(name);
            }
        }
    }

    public void setEegPowerDataListener(EEGPowerDataListener eegPowerDataListener) {
        this.eegPowerDataListener = eegPowerDataListener;
    }

    public void setParder(IParder parder) {
        mIParder = parder;
    }

    /**
     * 断开蓝牙设备服务
     *
     * @param mac 设备mac地址
     */
    @Override
    public void disconnectDeviceByMac(String mac) {
        // Closing the socket makes the blocked read in readData throw, and that path runs
        // connectLost, which clears the maps and tells the listener.
        BluetoothSocket bluetoothSocket = mConnectedSoket.get(mac);
        if (mBluetoothAdapter != null && bluetoothSocket != null) {
            closeDevice(bluetoothSocket);
        }
    }

    /**
     * 关闭蓝牙连接
     *
     * @param mSocket socket连接实例
     */
    public void closeDevice(BluetoothSocket mSocket) {
        try {
            // A socket that is not connected, or an adapter that is off, is left alone and only
            // logged.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || mSocket == null || !mSocket.isConnected()) {
                LogUtil.e("blue", "closeDevice faield please check bluetooth is enable and the mSocket is connected !");
                return;
            }
            mSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 连接单个设备
     * 连接前会判断当前是否在扫描，如果是则会停止扫描
     *
     * @param blueConnectDevice 要连接的设备实体
     */
    public void connectDevice(BlueConnectDevice blueConnectDevice) {
        LogUtil.e(TAG, "开始连接" + blueConnectDevice.getName());
        // A full connection count drops the request; the queued device stays at the head for the
        // next call.
        if (maxConnectSize <= mConnectedList.size()) {
            return;
        }
        // The adapter's discovery is cancelled before the connect attempt starts.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // The single ConnectDeviceRunnable's blueConnectDevice field works as a busy flag, so only
        // one attempt is in flight; a success, connectFail and connectLost reset it to null. No
        // attempt starts unless a connect listener is set.
        if (onConnectListener != null && connectDeviceRunnable.blueConnectDevice == null) {
            onConnectListener.onConnectStart(blueConnectDevice);
            connectDeviceRunnable.blueConnectDevice = blueConnectDevice;
            mExecutorService.execute(connectDeviceRunnable);
        }

    }

    /**
     * 连接蓝牙设备，成功后开始接收数据，失败时继续连接其他设备
     */
    private class ConnectDeviceRunnable implements Runnable {
        /**
         * Holds the device being tried; it is non-null exactly while a connect attempt runs, and
         * connectDevice reads it as the busy flag.
         */
        public BlueConnectDevice blueConnectDevice;
        private BluetoothSocket mSocket = null;
        private InputStream inputStream = null;
        private OutputStream outputStream = null;

        @Override
        public void run() {
            try {
                BluetoothDevice remoteDevice = blueConnectDevice.getDevice();
                // A device that is already connected is not connected a second time.
                if (mConnectedList.containsKey(remoteDevice.getAddress())) {
                    return;
                }
                LogUtil.e(TAG, "prepare to connect: " + remoteDevice.getAddress() + " " + remoteDevice.getName());
                if (autoConnect) {
                    BlueConnectDevice device;
                    InputStream input;
                    BluetoothSocket socket;
                    // Locks on the class object, so socket creation, the blocking connect and the
                    // bookkeeping after it never run for two devices at once.
                    synchronized (BlueManager3.class) {
                        mSocket = remoteDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(Constants.STR_UUID));
                        if (mSocket == null) {
                            connectFail(blueConnectDevice);
                            return;
                        }
                        if (onConnectListener != null) {
                            onConnectListener.onConnectting(blueConnectDevice);
                        }
                        // Blocks until the link opens or throws; a throw goes to the catch below,
                        // which closes the streams and calls connectFail.
                        mSocket.connect();
                        inputStream = mSocket.getInputStream();
                        outputStream = mSocket.getOutputStream();
                        // autoConnect and the connection count are checked again after the
                        // blocking connect, because stopConnecting or another link may have
                        // changed them while this thread waited.
                        if (!autoConnect) {
                            mSocket.close();
                            inputStream.close();
                            outputStream.close();
                            connectFail(blueConnectDevice);
                            return;
                        } else if (mConnectedList.size() >= maxConnectSize) {
                            mSocket.close();
                            inputStream.close();
                            outputStream.close();
                            connectFail(blueConnectDevice);
                            return;
                        }
                        // Both maps are written before the listener is told, so a callback that
                        // reads getConnectSize already sees the new link.
                        mConnectedList.put(remoteDevice.getAddress(), remoteDevice);
                        mConnectedSoket.put(remoteDevice.getAddress(), mSocket);
                        mBondedList.remove(blueConnectDevice);
                        if (onConnectListener != null) {
                            onConnectListener.onConnectSuccess(blueConnectDevice);
                        }
                        // This device is read with its own references, and the runnable is free
                        // for the next device.
                        device = blueConnectDevice;
                        input = inputStream;
                        socket = mSocket;
                        connectDeviceRunnable.blueConnectDevice = null;
                        startConnecting();
                    }
                    // Runs outside the lock on this pool thread and blocks until the stream ends
                    // or fails, while the freed runnable serves the next device on another thread.
                    readData(device, input, socket);
                } else {
                    connectFail(blueConnectDevice);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Each stream and the socket is closed only if it was opened; a failed close is
                // logged and connectFail still runs.
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (outputStream != null)
                        outputStream.close();
                    if (mSocket != null)
                        mSocket.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                connectFail(blueConnectDevice);
            }
        }
    }

    /**
     * 连接失败时的操作：将连接失败设备从列表中删除，再继续连接其他设备
     */
    private void connectFail(BlueConnectDevice blueConnectDevice) {
        // The failed device leaves the queue, so the next call to startConnecting moves on to the
        // following device rather than retrying this one at once.
        if (blueConnectDevice != null) {
            mBondedList.remove(blueConnectDevice);
        }
        if (onConnectListener != null) {
            onConnectListener.onConnectFailed(blueConnectDevice);
        }
        connectDeviceRunnable.blueConnectDevice = null;
        startConnecting();
    }

    /**
     * 连接下一个设备，没有待连接设备时延时重新检测已绑定设备
     */
    private void startConnecting() {
        if (mBondedList.size() > 0) {
            connectDevice(mBondedList.get(0));
        } else {
            // With nothing queued, the bonded devices are checked again after 6000 ms; this
            // repeats for as long as the queue stays empty and autoConnect remains set.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectBondDevice();
                }
            }, 6000);
        }
    }

    /**
     * 开始连接设备，接收数据
     *
     * @param blueConnectDevice 蓝牙设备对象
     * @param inputStream       输入流
     * @param mSocket           用于关闭连接设备、释放资源
     */
    private void readData(BlueConnectDevice blueConnectDevice, InputStream inputStream, BluetoothSocket mSocket) {
        try {
            String address = blueConnectDevice.getAddress();
            int length;
            // Bytes are read one at a time, and each byte is passed to the parsers as it arrives.
            byte[] buffer = new byte[1];
            // The per-device Parser3 is only created when a power-data listener is already set
            // when the link opens, and it gets this manager as its DisconnectBlue.
            if (!mParderMap.containsKey(address) && eegPowerDataListener != null) {
                LogUtil.e("添加解释器", address);
                mParderMap.put(address, new Parser3(eegPowerDataListener, this, address));
            }
            IParder iParder = mParderMap.get(address);
            // A read that returns -1 leaves the loop and the method without running connectLost;
            // only an exception leads to the lost-connection handling.
            while ((length = inputStream.read(buffer)) != -1) {
                if (length > 0) {
                    if (iParder != null) {
                        iParder.parseByte(buffer[0]);
                    }
                    // The shared parser from setParder receives the bytes of every connected
                    // device, one after another, as they arrive.
                    if (mIParder != null) {
                        mIParder.parseByte(buffer[0]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (mSocket != null)
                    mSocket.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            connectLost(blueConnectDevice);
        }
    }

    /**
     * 管理类方法：关闭所有资源
     */
    public void close() {
        try {
            closeConnect();
            isConnecting = false;
            // The flag makes sure the receiver is unregistered only once, since unregistering a
            // receiver that is not registered throws.
            if (mNeed2unRegister) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                mNeed2unRegister = !mNeed2unRegister;
            }
            mBondedList.clear();
            mReceiver = null;
            // Clearing the singleton lets the next init build a new manager with a new receiver
            // and runnable.
            blueManager = null;
            autoConnect = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 管理类方法：销毁所有资源包括回调
     */
    public void destroy() {
        this.close();
        mIParder = null;
        eegPowerDataListener = null;
        onConnectListener = null;
        whiteList.clear();
        // destroy leaves the filter as an empty string, while setFilter with an empty value sets
        // it to null.
        filter = "";
        mContext = null;
    }

    /**
     * 关闭线程池
     */
    private void executorServiceShoudown() {
        if (mExecutorService != null) {
            try {
                mExecutorService.shutdown();
                // A zero wait returns at once, so shutdownNow runs whenever a task is still
                // active, such as a blocked reader; it interrupts those threads.
                if (!mExecutorService.awaitTermination(0, TimeUnit.MILLISECONDS)) {
                    mExecutorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                System.out.println("awaitTermination interrupted: " + e);
                mExecutorService.shutdownNow();
            }
        }
    }

    /**
     * 蓝牙设备连接动态丢失，需要关闭断开的设备，在列表中清除，在继续连接其他设备。
     */
    private void connectLost(BlueConnectDevice blueConnectDevice) {
        boolean isGoOnConnectting = false;
        // Read before the lost device is removed. With a maximum of 1 and one link, this is true,
        // so the chain restarts; below the maximum the reconnect chain is not started from here.
        if (maxConnectSize == mConnectedList.size()) {
            isGoOnConnectting = true;
        }
        // The maps and queue are cleared only when a connect listener is set; without one, the
        // lost device stays counted as connected.
        if (onConnectListener != null) {
            mConnectedList.remove(blueConnectDevice.getAddress());
            mConnectedSoket.remove(blueConnectDevice.getAddress());
            mBondedList.remove(blueConnectDevice);
            onConnectListener.onConnectionLost(blueConnectDevice);
        }
        // The busy flag is cleared so the next connectDevice call can start an attempt.
        connectDeviceRunnable.blueConnectDevice = null;
        if (isGoOnConnectting) {
            startConnecting();
        }
    }

    /**
     * 停止连接，可继续之后的连接
     */
    public void stopConnecting() {
        // A connect already blocked in run finishes, then sees autoConnect false, closes its
        // socket and reports a failure.
        isConnecting = false;
        autoConnect = false;
    }

    /**
     * 关闭所有连接
     */
    public void closeConnect() {
        stopConnecting();
        LogUtil.e(TAG, "closeConnect");
        mBondedList.clear();
        mParderMap.clear();
        // The pool is shut down before the sockets close, so connect and read threads are
        // interrupted before their links end.
        executorServiceShoudown();
        try {
            // Closing each socket ends its blocked reader, which then runs the connection-lost
            // handling and removes it from the map, so a copy of the sockets is walked.
            for (BluetoothSocket value : new ArrayList<>(mConnectedSoket.values())) {
                value.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mConnectedSoket.clear();
        mConnectedList.clear();
    }

}
