/*
 * Keeps one classic Bluetooth RFCOMM link to a paired device whose name passes a white list, and
 * reconnects by itself while auto-connect is on. connectBondDevice builds a candidate list from
 * bonded devices and hands its head to connectDevice. connectDevice queues a ConnectDeviceRunnable
 * on a cached thread pool; that task opens the socket and then starts ReadRunnable, which feeds
 * each received byte to the parser. On failure or loss the device leaves the list and
 * connectBondDevice runs again, at once if candidates remain or after 6000 ms if none do.
 * mCurrStatus is shared across the calling thread, pool threads and the Handler, and gates each
 * step.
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
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.IParder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements DisconnectBlue so that other code can drop the current link by MAC through
 * disconnectDeviceByMac.
 */
public class BlueManager2 implements DisconnectBlue {

    private static final String TAG = BlueManager2.class.getSimpleName();
    private static final String DEVICE_HAS_NOT_BLUETOOTH_MODULE = "device has not bluetooth module!";

    /**
     * FREE allows a new attempt, CONNECTING blocks further attempts, and CONNECTED marks an open
     * socket with both streams fetched.
     */
    private enum STATUS {
        CONNECTED, CONNECTING, FREE;
    }

    /**
     * Runs connect, read and write tasks. closeConnect and close shut it down, and
     * connectBondDevice creates a new one when it finds it shut down.
     */
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Ordered connection candidates. Pool threads remove entries in connectFail and connectLost
     * while other threads read size() and get(0), so a copy-on-write list is used.
     */
    private List<BlueConnectDevice> mBondedList = new CopyOnWriteArrayList<>();
    private BluetoothSocket mSocket;
    private OnConnectListener onConnectListener;
    /**
     * Registered for adapter state changes. It is set to null by close, and registerReciver
     * recreates it when needed.
     */
    private volatile Receiver mReceiver = new Receiver();
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private volatile STATUS mCurrStatus = STATUS.FREE;
    private ReadRunnable readRunnable;
    /**
     * Volatile so that the double-checked locking in init publishes a fully built instance.
     */
    private static volatile BlueManager2 blueManager;
    private Context mContext;
    private static int DEFAULT_BUFFER_SIZE = 256;
    /**
     * True while the receiver is registered, so close unregisters it at most once.
     */
    private boolean mNeed2unRegister;
    /**
     * Master switch for automatic connection. Each connect path checks it, and the connect task
     * checks it again around the blocking socket connect.
     */
    private boolean autoConnect = false;
    private IParder parser;
    /**
     * Stored with a trailing comma, or null when cleared, so that whole names can be matched with
     * contains.
     */
    private String filter;
    /**
     * Entries that end in "***" match by substring and all other entries match the full name.
     * setWhiteList replaces the entries.
     */
    private List<String> whiteList = new ArrayList<>();
    /**
     * Lazy singleton. The context is used only on the first successful call; a null context before
     * any instance exists returns null, and later calls return the existing instance.
     */
    public static BlueManager2 init(Context context) {
        if (blueManager == null && context != null) {
            synchronized (BlueManager2.class) {
                if (blueManager == null)
                    blueManager = new BlueManager2(context);
            }
        }
        return blueManager;
    }

    public static BlueManager2 getInstance() {
        return blueManager;
    }

    private BlueManager2(Context context) {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReciver();
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    public STATUS getConnectStatus() {
        return mCurrStatus;
    }

    /**
     * Turns auto-connect on and starts a search. enable() only requests power-on, so when the
     * adapter later reports STATE_ON the receiver calls connectBondDevice again. A device without
     * an adapter throws NullPointerException.
     */
    public void startConnect() {
        autoConnect = true;
        if (mBluetoothAdapter == null) {
            throw new NullPointerException(DEVICE_HAS_NOT_BLUETOOTH_MODULE);
        }
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        connectBondDevice();
    }

    /**
     * Passing false resets the status to FREE but leaves any open socket alone. A connect task
     * already in progress sees the flag and abandons its link.
     */
    public void setCanConnect(boolean canConnect) {
        this.autoConnect = canConnect;
        if(!canConnect) {
            mCurrStatus = STATUS.FREE;
        }
    }

    public boolean isCanConnect() {
        return this.autoConnect;
    }

    private Handler mHandler = new Handler();

    /**
     * Starts one connection attempt when auto-connect is on and no other attempt is running. It
     * fills the candidate list if it is empty, then connects to the first entry, or polls again in
     * 6000 ms when nothing matches.
     */
    public void connectBondDevice() {
        if(!autoConnect) {
            return;
        }
        // The pool may have been shut down by closeConnect, so a fresh one is made before any task
        // is submitted.
        if (mExecutorService.isShutdown()) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        try {
            if(!autoConnect){
                return;
            }
            // Only one attempt at a time. Callers arriving while the status is CONNECTING or
            // CONNECTED return without doing anything.
            if (mCurrStatus != STATUS.FREE)
                return;
            // If enable() reports failure, the method returns before the status changes, so it
            // stays FREE and a later call can retry.
            if (!mBluetoothAdapter.enable())
                return;
            mCurrStatus = STATUS.CONNECTING;
            // The list is rebuilt only when empty, so remaining candidates are tried in order
            // before bonded devices are scanned again.
            if (mBondedList.size() == 0) {
                Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice bluetoothDevice : bondedDevices) {//匹配设备
                    boolean isNeedConnect = false;
                    for(String nameStr : whiteList){
                        // Example: the entry "HS***" is cut to "HS" and matches a device named
                        // "HS-200" through contains, while a plain "HS" matches only a device
                        // named exactly "HS".
                        if (nameStr.endsWith("***")) {
                            nameStr = nameStr.replace("***", "");
                            if (bluetoothDevice.getName().contains(nameStr)) {
                                isNeedConnect = true;
                                break;
                            }
                        } else if (nameStr.equals(bluetoothDevice.getName())) {
                            isNeedConnect = true;
                            break;
                        }
                    }

                    if (isNeedConnect) {
                        BlueConnectDevice blueConnectDevice = new BlueConnectDevice(bluetoothDevice);
                        mBondedList.add(blueConnectDevice);
                        LogUtil.e(TAG, bluetoothDevice.getName());
                    }
                }
            }
            if (autoConnect) {
                if (mBondedList.size() > 0) {
                    connectDevice(mBondedList.get(0));
                } else {
                    // With no candidates the status stays CONNECTING for 6000 ms, which blocks
                    // other calls. The retry then resets it to FREE and scans again.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCurrStatus = STATUS.FREE;
                            connectBondDevice();
                        }
                    }, 6000);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * 注册广播
     */
    private void registerReciver(){
        // After close has nulled the receiver, a new one is made before registering.
        if(mReceiver == null) {
            mReceiver = new Receiver();
        }
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, intentFilter);
        mNeed2unRegister = true;
    }

    private class Receiver extends BroadcastReceiver {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED: {
                        // Only STATE_ON acts, by starting a connection search. STATE_OFF and all
                        // other states are ignored.
                        int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        switch (blueState) {
                            case BluetoothAdapter.STATE_ON: {//开启
                                connectBondDevice();
                            }
                            break;
                            case BluetoothAdapter.STATE_OFF: {//关闭

                            }
                            break;
                        }
                    }
                    break;


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isConnected() {
        return mCurrStatus == STATUS.CONNECTED;
    }

    public void setFilter(String filter){
        if(TextUtils.isEmpty(filter)){
            this.filter = null;
            return;
        }
        // The trailing comma lets each name be checked with its delimiter, e.g. "A,B" becomes
        // "A,B," and name "B" is tested as "B,". The name tested is the connected headset's.
        this.filter = filter+",";
        // closeDevice closes the socket, which ends ReadRunnable's blocked read; its error path
        // then calls connectLost.
        if(isConnected() && this.filter.contains(mSocket.getRemoteDevice().getName()+",")){
            closeDevice();
        }
    }
    /**
     * Splits on commas with no trimming, so "A, B" stores " B" with its leading space. New entries
     * take effect the next time the empty candidate list is rebuilt.
     */
    public void setWhiteList(String list){
        whiteList.clear();
        if(TextUtils.isEmpty(list)){
            return;
        }
        String[] strings = list.split(",");
        for(String name : strings){
            whiteList.add(name);
        }
    }

    @Override
    public void disconnectDeviceByMac(String mac) {
        // Compares against the current socket's remote address. closeDevice still acts only if the
        // status is CONNECTED.
        if(mSocket != null && mSocket.getRemoteDevice().getAddress().equals(mac)){
            closeDevice();
        }
    }
    @SuppressLint("MissingPermission")
    public void closeDevice() {
        try {

            // The socket is closed only when the status is CONNECTED, the adapter is on and the
            // socket reports connected. In every other case the call only logs.
            if (mCurrStatus == STATUS.CONNECTED) {
                if (mBluetoothAdapter != null
                        && mBluetoothAdapter.isEnabled()
                        && mSocket != null
                        && mSocket.isConnected()) {
                    mSocket.close();
                    mSocket = null;
                    if (readRunnable != null) {
                        // The next successful connection then builds a new ReadRunnable.
                        readRunnable = null;
                    }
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
     * Validates the device, then queues the blocking connect on the pool, so the caller returns at
     * once. The status is set to CONNECTING before validation.
     */
    public void connectDevice(BlueConnectDevice blueConnectDevice) {
        LogUtil.e("connectDevice", blueConnectDevice.getName());
        try {
            if (mCurrStatus != STATUS.CONNECTED) {
                mCurrStatus = STATUS.CONNECTING;
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                if (blueConnectDevice == null || TextUtils.isEmpty(blueConnectDevice.getAddress())) {
                    throw new IllegalArgumentException("mac address is null or empty!");
                }
                if (!BluetoothAdapter.checkBluetoothAddress(blueConnectDevice.getAddress())) {
                    throw new IllegalArgumentException("mac address is not correct! make sure it's upper case!");
                }
                // onConnectStart is called and the task submitted only when a listener is set;
                // without a listener nothing is queued.
                if (onConnectListener != null) {
                    onConnectListener.onConnectStart(blueConnectDevice);
                    ConnectDeviceRunnable connectDeviceRunnable = new ConnectDeviceRunnable(blueConnectDevice);
                    checkNotNull(mExecutorService);
                    mExecutorService.submit(connectDeviceRunnable);
                }
            } else {
                LogUtil.e("blue", "the blue is connected !");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unregisters the receiver, closes the socket and both streams, stops the pool and clears the
     * singleton, so a later init builds a new manager. Any exception skips the remaining steps.
     */
    public void close() {
        try {
            if(mNeed2unRegister) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                mNeed2unRegister = !mNeed2unRegister;
            }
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
            if (mExecutorService != null)
                mExecutorService.shutdownNow();
            mBondedList.clear();
            mReceiver = null;
            blueManager = null;
            this.mCurrStatus = STATUS.FREE;
            autoConnect = false;
        } catch (Exception e) {
            e.printStackTrace();
            mSocket = null;
        }
    }
    /**
     * Also drops the parser, listener, white list and filter, on top of what close releases.
     */
    public void destroy(){
        close();
        parser = null;
        onConnectListener = null;
        whiteList.clear();
        filter = "";

    }

    /**
     * Opens the RFCOMM socket on a pool thread. Success starts reading; failure runs connectFail.
     */
    private class ConnectDeviceRunnable implements Runnable {
        private BlueConnectDevice blueConnectDevice;

        public ConnectDeviceRunnable(BlueConnectDevice blueConnectDevice) {
            this.blueConnectDevice = blueConnectDevice;
        }

        @Override
        public void run() {
            try {
                BluetoothDevice device = blueConnectDevice.getDevice();
                mCurrStatus = STATUS.FREE;
                LogUtil.e(TAG, "prepare to connect: " + device.getAddress() + " "+device.getName());
                // Auto-connect may have been turned off while this task waited in the pool queue.
                if(!autoConnect){
                    mSocket.close();
                    connectFail(blueConnectDevice);
                    return;
                }
                mCurrStatus = STATUS.CONNECTING;
                // Insecure RFCOMM to the service UUID in Constants.
                mSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(Constants.STR_UUID));
                if (mSocket == null) {
                    connectFail(blueConnectDevice);
                    return;
                }
                if (onConnectListener != null) {
                    onConnectListener.onConnectting(blueConnectDevice);
                }
                // Blocks until the link is up or an IOException is thrown; an exception goes to
                // the catch block, which closes everything and runs connectFail.
                mSocket.connect();
                mInputStream = mSocket.getInputStream();
                mOutputStream = mSocket.getOutputStream();
                mCurrStatus = STATUS.CONNECTED;
                // Auto-connect may have been turned off during the blocking connect, so the new
                // link is closed and reported as a failure.
                if(!autoConnect){
                    mSocket.close();
                    mOutputStream = null;
                    mInputStream = null;
                    connectFail(blueConnectDevice);
                    return;
                }
                if (onConnectListener != null) {
                    onConnectListener.onConnectSuccess(blueConnectDevice);
                    if (parser != null) {
                        parser.setMac(blueConnectDevice.getAddress());
                    }
                }
                // One ReadRunnable is reused across connections and its device is reassigned each
                // time, so connectLost reports the right device.
                if (readRunnable == null)
                    readRunnable = new ReadRunnable();
                readRunnable.setBlueConnectDevice(blueConnectDevice);
                mExecutorService.submit(readRunnable);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (mInputStream != null)
                        mInputStream.close();
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                    if (mSocket != null) {
                        mSocket.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                connectFail(blueConnectDevice);
            }

        }
    }

    /**
     * Removes the device only when a listener is set. Example: with candidates [A, B], A fails,
     * leaving [B], which is tried at once; if B then fails the list is empty, so a rescan runs
     * after 6000 ms.
     */
    void connectFail(BlueConnectDevice blueConnectDevice){
        mCurrStatus = STATUS.FREE;
        if (onConnectListener != null) {
            mBondedList.remove(blueConnectDevice);
            onConnectListener.onConnectFailed(blueConnectDevice);
        }
        if (mBondedList.size() == 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectBondDevice();
                }
            }, 6000);
        } else {
            connectBondDevice();
        }
    }

    /**
     * Same retry rule as connectFail, but reports onConnectionLost for a link that was up.
     */
    private void connectLost(BlueConnectDevice blueConnectDevice){

        mCurrStatus = STATUS.FREE;
        if (onConnectListener != null) {
            mBondedList.remove(blueConnectDevice);
            onConnectListener.onConnectionLost(blueConnectDevice);
        }
        if (mBondedList.size() == 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectBondDevice();
                }
            }, 6000);
        } else {
            connectBondDevice();
        }
    }

    /**
     * Closes the streams and socket and stops the pool, but leaves autoConnect unchanged. write
     * drops data until connectBondDevice makes a new pool.
     */
    public void closeConnect() {
        LogUtil.e(TAG, "closeConnect");
        mCurrStatus = STATUS.FREE;
        mBondedList.clear();
        try {
            if (mInputStream != null)
                mInputStream.close();
            if (mOutputStream != null)
                mOutputStream.close();
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mExecutorService.shutdownNow();

    }


    /**
     * Reads from the open link on a pool thread until the stream ends or fails.
     */
    private class ReadRunnable implements Runnable {
        BlueConnectDevice blueConnectDevice;

        void setBlueConnectDevice(BlueConnectDevice blueConnectDevice) {
            this.blueConnectDevice = blueConnectDevice;
        }

        @Override
        public void run() {
            try {
                // Spins until the status is CONNECTED. The connect task sets that before
                // submitting this task.
                while (mCurrStatus != STATUS.CONNECTED) {
                }
                checkNotNull(mInputStream);
                // A one-byte buffer hands the parser the stream one byte per call.
                byte[] buffer = new byte[1];
                int bytes;
                // A read of -1 ends the task without calling connectLost, so only an exception
                // starts a reconnect.
                while ((bytes = mInputStream.read(buffer)) != -1) {
                    if (bytes > 0) {
                        if (parser != null) {
                            parser.parseByte(buffer[0]);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (mInputStream != null)
                        mInputStream.close();
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                    if (mSocket != null) {
                        mSocket.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                connectLost(blueConnectDevice);

            }
        }
    }

    /**
     * Holds the buffer from the latest write call. Each queued task sends whatever this field
     * holds when the task runs.
     */
    private byte[] writeBytes;

    /**
     * Returns at once; the write runs later on the pool. While closeConnect or close has the pool
     * shut down there is no link, and the bytes are dropped.
     */
    public void write(byte[] bytes) {
        writeBytes = bytes;
        if (mExecutorService.isShutdown()) {
            return;
        }
        mExecutorService.submit(writeRunable);
    }

    /**
     * Does nothing without an open output stream. On IOException it closes the stream and logs;
     * the caller gets no report.
     */
    Runnable writeRunable = new Runnable() {
        @Override
        public void run() {
            if (mOutputStream == null) {
                return;
            }
            try {
                mOutputStream.write(writeBytes);
            } catch (IOException e) {
                try {
                    mOutputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
    };

    /**
     * Throws a NullPointerException with no message for a null argument.
     */
    private void checkNotNull(Object obj) {
        if (obj == null)
            throw new NullPointerException();

    }

    /**
     * The parser gets the device MAC on each successful connection and then every byte read.
     */
    public void setParser(IParder parser) {
        this.parser = parser;
    }
}
