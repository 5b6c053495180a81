/*
 * Finds nearby Bluetooth devices whose names are on a whitelist, connects to them one at a time
 * over BLE or classic Bluetooth, and feeds the bytes they send into Parser3 instances. init builds
 * the single instance and registers a receiver for classic discovery results. startScan runs a
 * five-second BLE scan, then a five-second classic discovery, and may repeat. Each whitelisted
 * match goes either to scanCallBack or into the connectList queue through connectDevice, which
 * starts only the head of the queue. Classic connection events arrive as handler messages and BLE
 * events arrive through BluetoothWrapper methods; both move the queue on and lend or return
 * listeners from a shared pool.
 */
package com.elririo.bluetoothconnect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.callback.ScanCallBack;
import com.elririo.bluetoothconnect.callback.WhiteListCallBack;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.elririo.bluetoothconnect.classic.listener.OnReceiveBytesListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.parSer.Parser3;
import com.elririo.bluetoothconnect.services.BluetoothChatService;
import com.elririo.bluetoothconnect.services.LowBluetoothChatService;
import com.elririo.bluetoothconnect.utill.Constants;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkManager {

    /**
     * Upper bound checked against live connections plus queued ones. With the default of 1, one
     * connected device stops new scans and auto-connects.
     */
    private int maxConnectSize = 1;
    /**
     * Rescans still allowed after a round ends. It starts at 0, so there is no automatic rescan
     * until setScanCount is called.
     */
    private int scanCount = 0;
    private Context mContext;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Sent in the whitelist request body. While it is null or empty, initWhiteList skips the
     * request.
     */
    public String appSoleCode;
    // 白名单服务地址
    private String allowListUrl = "https://sys.vendor.example/equipment/getAllowList";
    // 白名单
    private ArrayList<String> whiteList = new ArrayList<>(Arrays.asList(
            "BrainLink_Lite_D",
            "BrainLink_Pro",
            "BrainLink",
            "Mind Link",
            "BRAINLINK_SW",
            "BRAINLINK_SA",
            "BRAINLINK_SC",
            "BRAINLINK_SD",
            "BRAINLINK_SF",
            "BRAINLINK_SG",
            "BRAINLINK_SH"
    ));

    /**
     * When set, scan matches are only reported to it. When null, matches are connected
     * automatically.
     */
    public ScanCallBack scanCallBack;

    // 经典蓝牙服务
    private BluetoothChatService classicService;
    // 低功耗蓝牙服务
    private LowBluetoothChatService bleService;
    /**
     * The single parser used by the classic link; every classic byte chunk goes through it.
     */
    private Parser3 parser3;
    private EEGPowerDataListener eegPowerDataListener;
    private OnConnectListener mOnConnectListener;
    /**
     * Bound to the main looper. It holds the delayed end of classic discovery, which stopScan
     * removes.
     */
    private Handler scanHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = LinkManager.class.getSimpleName();
    // 已搜索到的低功耗蓝牙设备
    private HashMap<String, BluetoothWrapper> deviceMap = new HashMap<>();
    /**
     * FIFO of devices waiting to connect. The head is the one being connected, and it leaves the
     * queue only when its connect finishes.
     */
    private ArrayDeque<BlueConnectDevice> connectList = new ArrayDeque<>();
    /**
     * Pool of data listeners. A successful connect takes one, and a lost connection gives it back.
     */
    private ArrayDeque<EEGPowerDataListener> listeners = new ArrayDeque<>();
    /**
     * The only instance, created by init and cleared by onDestroy.
     */
    private static LinkManager mLinkManager;

    public void setAppSoleCode(String appSoleCode) {
        this.appSoleCode = appSoleCode;
    }

    public void setAllowListUrl(String allowListUrl) {
        this.allowListUrl = allowListUrl;
    }

    /**
     * Returns null until init has succeeded, and again after onDestroy.
     */
    public static LinkManager getInstance() {
        return mLinkManager;
    }

    /**
     * Only the first call with a non-null context creates the instance. Later calls return it and
     * ignore their context.
     */
    public static LinkManager init(Context context) {
        if (mLinkManager == null && context != null) {
            mLinkManager = new LinkManager(context);
        }
        return mLinkManager;
    }

    private LinkManager(Context context) {
        mContext = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 注册发现设备监听
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The filter holds only ACTION_FOUND, so the receiver gets classic discovery results
        // through this registration.
        context.registerReceiver(receiver, filter);

        // Both services report connection state to the same handler field below, so classic and
        // BLE messages share one switch.
        classicService = new BluetoothChatService(context, handler);
        bleService = new LowBluetoothChatService(context, handler);
        parser3 = new Parser3(new DisconnectBlue() {
            @Override
            public void disconnectDeviceByMac(String s) {

            }
        });
        // The parser is tagged with the sender's address before each chunk, so parsed data carries
        // the address of the classic device.
        classicService.bytesListener = new OnReceiveBytesListener() {
            @Override
            public void onReceive(byte[] bytes, int len, String mac) {
                parser3.setMac(mac);
                parser3.parseBytes(bytes);
            }
        };
    }

    public void setDebug(boolean debug){
        LogUtil.IS_DEBUG = debug;
    }

    public void setMaxConnectSize(int maxConnectSize){
        this.maxConnectSize = maxConnectSize;
    }

    public int getMaxConnectSize(){
        return this.maxConnectSize;
    }

    /**
     * The classic link adds at most 1, and the BLE service adds its own count. Example: classic
     * connected plus two BLE links gives 3.
     */
    public int getConnectSize(){
        int size = 0;
        if(classicService.isConnected()){
            size++;
        }
        if(bleService != null){
            size += bleService.getConnectedCount();
        }
        return size;
    }

    /**
     * Each call adds one listener to the pool. The deque allows duplicates, so adding the same
     * listener twice pools it twice.
     */
    public void setMultiEEGPowerDataListener(EEGPowerDataListener eegPowerDataListener){
        this.listeners.offer(eegPowerDataListener);
    }

    /**
     * 0 means effectively unlimited rescans, a positive count sets the number, and a negative
     * value leaves the old count unchanged.
     */
    public void setScanCount(int count){
        if(count == 0){
            this.scanCount = Integer.MAX_VALUE;
        } else {
            if(count > 0){
                this.scanCount = count;
            }
        }
    }

    public void setScanCallBack(ScanCallBack scanCallBack){
        this.scanCallBack = scanCallBack;
    }

    /**
     * Does nothing while a BLE scan or classic discovery is running. Otherwise it scans only when
     * live plus queued connections are below maxConnectSize; for example, max 1 with one link up
     * starts nothing.
     */
    public void startScan(){
        // 判断是否停止扫描
        if(bleService.getScanState() != BleScanState.STATE_SCANNING && !bluetoothAdapter.isDiscovering()){
            // A call while a round runs changes nothing. A new round, including the automatic
            // rescans, drops the pending queued connections, so the limit checks below compare
            // only the live connections.
            deviceMap.clear();
            connectList.clear();
            // 判断是否超过设备连接数量
            if(getConnectSize() + connectList.size() < maxConnectSize){
                // 开启低功耗蓝牙扫描BLE
                LogUtil.e(TAG, "Start ble scan");
                // BLE scan of 5000 ms; classic discovery starts only from its finish callback, so
                // the two scans never overlap within a round.
                bleService.scan(5000, new BleScanCallback() {
                    @Override
                    public void onScanStarted(boolean success) {

                    }

                    @Override
                    public void onScanning(BleDevice device) {
                        // Names must match a whitelist entry exactly, including case; devices with
                        // no name or an empty name are ignored.
                        if(device.getName() != null && device.getName().length() > 0){
                            for(int i = 0; i < whiteList.size(); i++){
                                if(whiteList.get(i).equals(device.getName())){
                                    LogUtil.e(TAG, "Found ble device name = " + device.getName() + " mac = " + device.getMac() + " rssi = " + device.getRssi());
                                    BlueConnectDevice blueConnectDevice = new BlueConnectDevice(device.getDevice(), device.getRssi(), null, BluetoothDevice.DEVICE_TYPE_LE);
                                    // The key is the address without its first two characters. The
                                    // receiver and connectDevice use the same key, which lets a
                                    // later classic sighting of the same device be skipped.
                                    deviceMap.put(blueConnectDevice.getAddress().substring(2), new BluetoothWrapper(blueConnectDevice));
                                    if(scanCallBack != null){
                                        scanCallBack.onScaningDeviceFound(blueConnectDevice);
                                    } else {
                                        Log.e(TAG, "Connect Size = " + (getConnectSize() + connectList.size()));
                                        // 判断是否超过设备连接数量
                                        if(getConnectSize() + connectList.size() < maxConnectSize){
                                            // The limit is rechecked for every match because the
                                            // queue grows. Example: max 2 with nothing connected
                                            // queues the first two matches and refuses the third.
                                            connectDevice(blueConnectDevice);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onScanFinished(List<BleDevice> scanResultList) {
                        // Classic discovery follows only if the adapter is on, not already
                        // discovering, and still under the limit. Otherwise the round ends without
                        // onScanFinish and without a rescan.
                        LogUtil.e(TAG, "Ble scan finish");
                        // 判断是否停止扫描
                        if(bluetoothAdapter.isEnabled() && !bluetoothAdapter.isDiscovering()){
                            // 判断是否超过设备连接数量
                            if(getConnectSize() + connectList.size() < maxConnectSize){
                                // 开启经典蓝牙扫描
                                LogUtil.e(TAG, "Start classic scan");
                                bluetoothAdapter.startDiscovery();
                                // Discovery is cancelled after 5000 ms, and this runnable reports
                                // the end of the round and decides on a rescan.
                                scanHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtil.e(TAG, "Classic scan Finish");
                                        bluetoothAdapter.cancelDiscovery();
                                        if(scanCallBack != null){
                                            scanCallBack.onScanFinish();
                                        }
                                        // 判断是否超过设备连接数量
                                        if(scanCount > 0
                                                && getConnectSize() + connectList.size() < maxConnectSize){
                                            // Discovery was just cancelled and the BLE scan has
                                            // ended, so the state check in startScan lets a new
                                            // round begin; the counter drops only after that call.
                                            startScan();
                                            scanCount--;
                                        }
                                    }
                                }, 5000);
                            }
                        }
                    }
                });
            }
        }
    }

    public void stopScan(){
        LogUtil.e(TAG, "Stop Scan");
        // Removing every pending callback stops the current round from reporting onScanFinish or
        // starting a rescan.
        bluetoothAdapter.cancelDiscovery();
        bleService.cancelScan();
        scanHandler.removeCallbacksAndMessages(null);
    }

    public void writeToDevice(String mac, String string){
        // Addresses equal to the connected classic device go to the classic link; any other
        // address is treated as a BLE device.
        if(classicService.getConnectedDeviceMac().equals(mac)){
            classicService.write(string.getBytes(StandardCharsets.UTF_8));
        } else {
            bleService.writeToDeviceWithValue(mac, string);
        }
    }

    // 0默认
    public static final int DATATYPE_DEFAULT = 0;
    // 陀螺仪数据
    public static final int DATATYPE_GYRO = 1;
    // AP数据
    public static final int DATATYPE_AP = 8;
    // 磨牙数据
    public static final int DATATYPE_GRIND = 4;

    // 设置数据输出类型，0默认,1陀螺仪,4磨牙,8AP
    public void setDataType(String mac, int dataType){
        // Builds "B01:" followed by four flags: AP from bit 3, grind from bit 2, a fixed 1, and
        // gyro from bit 0, sent five times. Example: 5 (gyro plus grind) gives "B01:0111;" five
        // times; bit 1 is not read.
        String data = "";
        if(dataType == DATATYPE_DEFAULT){
            data = "B01:0010;B01:0010;B01:0010;B01:0010;B01:0010;";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("B01:");
            // AP数据
            builder.append(((dataType>>3)&1) == 1 ? "1" : "0");
            // 磨牙数据
            builder.append(((dataType>>2)&1) == 1 ? "1" : "0");
            builder.append("1");
            // 陀螺仪数据
            builder.append((dataType&1) == 1 ? "1;" : "0;");
            data = builder.toString();
            // 指令共重复5次
            for(int i = 0; i < 4; i++){
                // The builder already holds one copy, so four more appends make five in total.
                builder.append(data);
            }
            data = builder.toString();
        }
        if(data.length() == 0){
            return;
        }
        writeToDevice(mac, data);
    }

    /**
     * 设置首个已连接设备的数据输出类型
     *
     * @param dataType
     */
    public void setDataType(int dataType){
        // Prefers the first connected BLE device; with no BLE link it uses the classic device's
        // address.
        List<BleDevice> list = bleService.getAllConnectedDevice();
        if(list.size() > 0){
            BleDevice device = list.get(0);
            setDataType(device.getMac(), dataType);
        } else if(list.size() == 0){
            setDataType(classicService.getConnectedDeviceMac(), dataType);
        }
    }

    /**
     * Connections are queued and made one at a time. A device already waiting is not queued
     * again. Only the head of the queue is started, and the isConnecting flag keeps repeated
     * calls from starting it twice.
     */
    public void connectDevice(BlueConnectDevice blueConnectDevice){
        boolean queued = false;
        for(BlueConnectDevice waiting : connectList){
            // Duplicates are found by address, so a new BlueConnectDevice object for a device
            // already queued is not added again.
            queued |= waiting.getAddress().equals(blueConnectDevice.getAddress());
        }
        if(!queued){
            connectList.offer(blueConnectDevice);
        }
        // The head may be an earlier device, not the argument; in that case the argument only
        // waits its turn.
        BlueConnectDevice connectDevice = connectList.peek();
        if(connectDevice != null && !connectDevice.isConnecting){
            connectDevice.isConnecting = true;
            // LE and dual devices connect over BLE. This needs a wrapper recorded in deviceMap by an
            // earlier scan; without one, nothing is started.
            if(connectDevice.type == BluetoothDevice.DEVICE_TYPE_LE
            || connectDevice.type == BluetoothDevice.DEVICE_TYPE_DUAL){
                LogUtil.e(TAG, "Connect ble device name = " + connectDevice.getName() + " mac = " + connectDevice.getAddress());
                // Looks up the wrapper with the same two-character-trimmed key used when scanning.
                BluetoothWrapper bluetoothWrapper = deviceMap.get(connectDevice.getAddress().substring(2));
                if(bluetoothWrapper != null){
                    bleService.connect(bluetoothWrapper);
                }
            } else if(connectDevice.type == BluetoothDevice.DEVICE_TYPE_CLASSIC){
                LogUtil.e(TAG, "Connect classic device name = " + connectDevice.getName() + " mac = " + connectDevice.getAddress());
                // 未连接设备，连接该设备
                if (!classicService.isConnected()) {
                    classicService.connect(connectDevice.getDevice(), false);
                }
            }
        }
    }

    /**
     * Chooses the link the same way writeToDevice does: the classic link if the address matches
     * it, otherwise BLE by address.
     */
    public void disconnectDevice(BlueConnectDevice blueConnectDevice){
        if(classicService.getConnectedDeviceMac().equals(blueConnectDevice.getAddress())){
            classicService.stop();
        } else {
            bleService.disconnectDevice(blueConnectDevice.getAddress());
        }
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.mOnConnectListener = onConnectListener;
    }

    /**
     * The no-argument constructor binds to the looper of the thread that builds the instance;
     * whitelist results are posted to it.
     */
    private Handler mHandler = new Handler();
    private WhiteListCallBack mWhiteListCallBack;

    /**
     * Stores the callback first, so an early return still replaces any earlier one. The request
     * runs on a new thread. Error codes: "-1" for an empty body, "-2" for a non-200 status, "-3"
     * for any exception; a server code other than "0" is passed on with the server's message.
     */
    public void initWhiteList(@NonNull WhiteListCallBack listener){
        mWhiteListCallBack = listener;
        if (TextUtils.isEmpty(this.appSoleCode)){
            return;
        }
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try {
                    URL url = new URL(LinkManager.this.allowListUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    //设置请求方法，
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    // The JSON body carries the app code, the platform name and a fixed firmware
                    // version string.
                    String body = new JSONObject()
                            .put("appSoleCode", LinkManager.this.appSoleCode)
                            .put("systemType", "Android")
                            .put("firmwareVersion", "1.4.1")
                            .toString();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                    writer.write(body);
                    // Closing the writer finishes the request body before the response code is
                    // read.
                    writer.close();
                    connection.connect();
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream is = connection.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder answerstringBuilder = new StringBuilder();
                        String line;
                        // Lines are joined without separators, which is harmless for a JSON body.
                        while ((line = reader.readLine()) != null) {
                            answerstringBuilder.append(line);
                        }
                        if (!TextUtils.isEmpty(answerstringBuilder.toString())){
                            //Json解析处理
                            JSONObject jsonObject = new JSONObject(answerstringBuilder.toString());
                            // getString throws when a key is missing, and that lands in the catch
                            // block as error "-3".
                            final String respCode = jsonObject.getString("code");
                            final String respMsg = jsonObject.getString("msg");
                            if ("0".equals(respCode)){
                                JSONArray array = jsonObject.getJSONArray("list");
                                // A successful reply replaces the whole whitelist, on the thread
                                // that runs the scans. An empty list clears it, so no device name
                                // matches afterwards.
                                final ArrayList<String> list = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++){
                                    list.add(array.getString(i));
                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LinkManager.this.whiteList.clear();
                                        LinkManager.this.whiteList.addAll(list);
                                        //成功
                                        if (mWhiteListCallBack != null){
                                            mWhiteListCallBack.onSucces(TextUtils.join(",", LinkManager.this.whiteList));
                                        }
                                    }
                                });
                            }else {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mWhiteListCallBack != null){
                                            mWhiteListCallBack.onError(respCode,respMsg);
                                        }
                                    }
                                });
                            }
                        }else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mWhiteListCallBack != null){
                                        mWhiteListCallBack.onError("-1","数据错误");
                                    }
                                }
                            });
                        }
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mWhiteListCallBack != null){
                                    mWhiteListCallBack.onError("-2","网络错误");
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mWhiteListCallBack != null){
                                mWhiteListCallBack.onError("-3","获取数据失败");
                            }
                        }
                    });
                } finally {
                    // The reader and connection are released on every path, including errors after
                    // the body was sent.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

        });
        thread.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // For MESSAGE_STATE_CHANGE, arg1 carries the connection state. MESSAGE_TOAST carries
            // a toast text instead.
            switch (msg.what) {
                case Constants.MESSAGE_STATE_CHANGE:
                    // Every state message carries the affected device under
                    // Constants.DEVICE_TARGET.
                    BluetoothDevice bluetoothDevice = msg.getData().getParcelable(Constants.DEVICE_TARGET);
                    switch (msg.arg1) {
                        case Constants.STATE_CONNECTING:
                            if (mOnConnectListener != null) {
                                mOnConnectListener.onConnectStart(new BlueConnectDevice(bluetoothDevice));
                            }
                            break;
                        case Constants.STATE_CONNECTED:
                            if (mOnConnectListener != null) {
                                mOnConnectListener.onConnectSuccess(new BlueConnectDevice(bluetoothDevice));
                            }
                            // The classic link shares one parser. On success it takes a listener
                            // from the pool, and on loss it hands the parser's current
                            // listener back, if it has one, and the parser keeps none.
                            if(listeners.size() > 0){
                                EEGPowerDataListener eegPowerDataListener = listeners.poll();
                                if(eegPowerDataListener != null){
                                    parser3.setEEGPowerDataListener(eegPowerDataListener);
                                }
                            }
                            // Moves the connect queue on only when this device is the head.
                            connectNext(bluetoothDevice);
                            break;
                        case Constants.STATE_CONNECTFAILED:
                            if (mOnConnectListener != null) {
                                mOnConnectListener.onConnectFailed(new BlueConnectDevice(bluetoothDevice));
                            }
                            // After a failure the queue moves on and a new scan may start. This
                            // path does not decrement scanCount.
                            connectNext(bluetoothDevice);
                            // 继续扫描
                            if(scanCount > 0 && getConnectSize() + connectList.size() < maxConnectSize){
                                startScan();
                            }
                            break;
                        case Constants.STATE_CONNECTLOST:
                            if (mOnConnectListener != null) {
                                mOnConnectListener.onConnectionLost(new BlueConnectDevice(bluetoothDevice));
                            }
                            if (parser3.getEEGPowerDataListener() != null) {
                                listeners.offer(parser3.getEEGPowerDataListener());
                                parser3.setEEGPowerDataListener(null);
                            }
                            break;
                    }
                    break;
                case Constants.MESSAGE_TOAST:
                    // Shows the text from the service for a short time.
                    Toast.makeText(mContext, msg.getData().getString(Constants.TOAST), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * A finished classic connect, made or failed, leaves the queue when it is the head, and the
     * next queued device is started.
     */
    private void connectNext(BluetoothDevice bluetoothDevice){
        // If the head is a different device, the queue stays unchanged and nothing new is started.
        BlueConnectDevice head = connectList.peek();
        if(head != null && head.getAddress().equals(bluetoothDevice.getAddress())){
            connectList.poll();
            if(connectList.size() > 0){
                connectDevice(connectList.peek());
            }
        }
    }

    /**
     * 监听蓝牙状态广播
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Any action other than ACTION_FOUND returns here; a discovery-finished broadcast first
        // reports onScanFinish.
        public void onReceive(Context context, Intent intent) {
            if (!Objects.equals(intent.getAction(), BluetoothDevice.ACTION_FOUND)) {
                if(Objects.equals(intent.getAction(), BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){
                    if(scanCallBack != null){
                        scanCallBack.onScanFinish();
                    }
                }
                return;
            }
            // 获得已经搜索到的蓝牙设备
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(device.getName() != null && device.getName().length() > 0){
                for(int i = 0; i < whiteList.size(); i++){
                    if(whiteList.get(i).equals(device.getName())){
                        // Short.MIN_VALUE stands in when the broadcast has no RSSI extra.
                        int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                        BlueConnectDevice blueConnectDevice = new BlueConnectDevice(device, rssi, null, BluetoothDevice.DEVICE_TYPE_CLASSIC);
                        LogUtil.e(TAG, "Found classic device name = " + device.getName() + " mac = " + device.getAddress() + " rssi = " + rssi);
                        // A device already found by the BLE scan in this round is skipped, so a
                        // device seen by both scans is handled only through BLE.
                        if(deviceMap.containsKey(device.getAddress().substring(2))){
                            return;
                        }
                        if(scanCallBack != null){
                            scanCallBack.onScaningDeviceFound(blueConnectDevice);
                        } else {
                            // Unlike the BLE path, this makes no limit check, and discovery stops
                            // at the first match. The delayed runnable from startScan still ends
                            // the round.
                            connectDevice(blueConnectDevice);
                            // 取消扫描
                            bluetoothAdapter.cancelDiscovery();
                        }
                        return;
                    }
                }
            }
        }
    };

    /**
     * Stops scanning and both links but keeps the receiver, listeners and queue, so the instance
     * can scan again.
     */
    public void close() {
        LogUtil.e(TAG, "Close");
        stopScan();
        classicService.stop();
        bleService.stop();
    }

    public void setWhiteList(String s){
        // Only the whole string is trimmed. "A, B" gives "A" and " B", and the second entry cannot
        // equal a device name that has no leading space.
        String[] array = s.trim().split(",");
        whiteList.clear();
        whiteList.addAll(Arrays.asList(array));
    }

    /**
     * Nulls the services and adapter and clears the singleton, so init must be called again before
     * any further use.
     */
    public void onDestroy(){
        close();
        bleService.destroy();
        this.mOnConnectListener = null;
        this.scanCallBack = null;
        this.mWhiteListCallBack = null;
        this.classicService = null;
        this.bleService = null;
        this.bluetoothAdapter = null;
        mContext.unregisterReceiver(receiver);
        this.receiver = null;
        mLinkManager = null;
    }

    /**
     * Per-device state for one BLE link: its own parser and listener. Its lifecycle methods report
     * to mOnConnectListener and move the shared connect queue on.
     */
    public class BluetoothWrapper {
        private Parser3 parser3;
        private BlueConnectDevice device;
        private EEGPowerDataListener eegPowerDataListener;

        public BluetoothWrapper(BlueConnectDevice device) {
            this.device = device;
            // The listener field is still null here, so the parser starts with no listener until
            // setEEGPowerDataListener is called.
            parser3 = new Parser3(eegPowerDataListener, new DisconnectBlue() {
                @Override
                public void disconnectDeviceByMac(String s) {

                }
            }, device.getAddress());
        }

        /**
         * Keeps the field and the parser in step; connectSuccess and connectLost both rely on the
         * field.
         */
        public void setEEGPowerDataListener(EEGPowerDataListener eegPowerDataListener) {
            this.eegPowerDataListener = eegPowerDataListener;
            parser3.setEEGPowerDataListener(eegPowerDataListener);
        }

        public void onReceivedBytes(byte[] bytes, int length) {
            parser3.parseBytes(bytes);
        }

        public BlueConnectDevice getDevice() {
            return device;
        }

        public String getMac() {
            return device.getAddress();
        }

        public String getName() {
            return device.getName();
        }

        public int getRSSI() {
            return device.getRssi();
        }

        public void connectStart() {
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectStart(device);
            }
        }

        public void connecting() {
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectting(device);
            }
        }

        /**
         * When this device is the head, its flag is cleared and connectDevice starts the same head
         * again, so a failed BLE connect is retried while the device stays at the head.
         */
        public void connectFailed() {
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectFailed(device);
            }
            BlueConnectDevice device = connectList.peek();
            if(device != null && device.getAddress().equals(getMac())){
                device.isConnecting = false;
                connectDevice(device);
            }
        }

        /**
         * Only the head's success moves the queue on. A pooled listener is taken only if this
         * wrapper has none, and then the next queued device starts.
         */
        public void connectSuccess() {
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectSuccess(device);
            }
            BlueConnectDevice device = connectList.peek();
            if(device != null && device.getAddress().equals(getMac())){
                if(eegPowerDataListener == null && listeners.size() > 0){
                    EEGPowerDataListener eegPowerDataListener = listeners.poll();
                    if(eegPowerDataListener != null){
                        setEEGPowerDataListener(eegPowerDataListener);
                    }
                }
                device.isConnecting = false;
                connectList.poll();
                if(connectList.size() > 0){
                    connectDevice(connectList.peek());
                }
            }
        }

        /**
         * The listener goes back to the pool and the field is cleared, so a later success takes a
         * listener from the pool again.
         */
        public void connectLost() {
            if (mOnConnectListener != null) {
                mOnConnectListener.onConnectionLost(device);
            }
            if(eegPowerDataListener != null){
                listeners.offer(this.eegPowerDataListener);
            }
            eegPowerDataListener = null;
        }

        /**
         * Only reports the error; the queue and the listener are left as they are.
         */
        public void connectError(Exception e) {
            if (mOnConnectListener != null) {
                mOnConnectListener.onError(e);
            }
        }
    }
}
