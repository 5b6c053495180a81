/*
 * Keeps one classic RFCOMM link: connect() ends any current link, then a new thread opens the
 * socket and blocks reading it, passing each chunk to bytesListener with the device's address.
 * mDevice and mSocket mark the current attempt; a thread whose device or socket no longer matches
 * them closes what it opened and ends without reporting, so a late thread never speaks for a newer
 * link. State changes and toast texts go out through the Handler: STATE_CONNECTING, then CONNECTED
 * or CONNECTFAILED, then CONNECTLOST.
 */
package com.elririo.bluetoothconnect.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.classic.listener.OnReceiveBytesListener;
import com.elririo.bluetoothconnect.utill.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Classic (SPP) link to one device, the twin of LowBluetoothChatService. The socket is opened and
 * read on a thread of its own; each state change goes to the handler as MESSAGE_STATE_CHANGE with
 * the device under DEVICE_TARGET.
 */
public class BluetoothChatService {
    private static final String TAG = BluetoothChatService.class.getSimpleName();
    private Handler mHandler;
    private BluetoothDevice mDevice;
    /**
     * volatile because the read loop compares it without holding the lock, so it sees stop()
     * clearing it.
     */
    private volatile BluetoothSocket mSocket;
    /**
     * Changed only under the object's lock, through setState or the reset to STATE_NONE in stop();
     * isConnected and getConnectedDeviceMac read it.
     */
    private int mState = Constants.STATE_NONE;

    /**
     * Called on the reading thread without the lock; each call gets its own copy of the bytes
     * read.
     */
    public OnReceiveBytesListener bytesListener;

    public BluetoothChatService(Context context, Handler handler) {
        mHandler = handler;
    }

    /**
     * Drops the current link, then connects to the device off the calling thread.
     */
    public synchronized void connect(final BluetoothDevice device, final boolean secure) {
        // stop() clears mDevice first, so a thread still connecting to the earlier device finds
        // the mismatch later and drops its socket silently.
        stop();
        mDevice = device;
        setState(Constants.STATE_CONNECTING, device);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs outside the lock because socket.connect() and the read loop block for as
                // long as the link lasts.
                connectAndRead(device, secure);
            }
        }).start();
    }

    @SuppressLint("MissingPermission")
    private void connectAndRead(BluetoothDevice device, boolean secure) {
        BluetoothSocket socket = null;
        InputStream inputStream;
        try {
            UUID uuid = UUID.fromString(com.elririo.bluetoothconnect.classic.Constants.STR_UUID);
            // The secure flag only picks between the authenticated and the insecure RFCOMM socket;
            // both use the same service UUID.
            socket = secure ? device.createRfcommSocketToServiceRecord(uuid)
                    : device.createInsecureRfcommSocketToServiceRecord(uuid);
            socket.connect();
            inputStream = socket.getInputStream();
        } catch (IOException e) {
            LogUtil.e(TAG, "connect failed: " + e.getMessage());
            closeSocket(socket);
            // Only the current attempt reports failure; if stop() or a newer connect() replaced
            // mDevice meanwhile, the failure is only logged.
            synchronized (this) {
                if (mDevice != device) {
                    return;
                }
                mDevice = null;
                setState(Constants.STATE_CONNECTFAILED, device);
                sendToast(Constants.DEVICE_CONNECTFAILED);
            }
            return;
        }
        synchronized (this) {
            // stop() or another connect() came first
            if (mDevice != device) {
                closeSocket(socket);
                return;
            }
            // Publishing the socket is what lets write() use it and stop() close it; until then
            // the link counts as connecting.
            mSocket = socket;
            setState(Constants.STATE_CONNECTED, device);
        }
        byte[] buffer = new byte[1024];
        try {
            int len;
            // read returns -1 at end of stream, and a close by stop() ends a blocked read with an
            // IOException; both paths fall through to connectionLost.
            while ((len = inputStream.read(buffer)) != -1) {
                // stop() clears mSocket before closing, so data read after that is dropped and the
                // thread returns without a second loss report.
                if (mSocket != socket) {
                    return;
                }
                if (len > 0 && bytesListener != null) {
                    // The copy is needed because the same 1024-byte buffer is overwritten by the
                    // next read; len always equals the copy's length.
                    bytesListener.onReceive(Arrays.copyOf(buffer, len), len, device.getAddress());
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "read failed: " + e.getMessage());
        }
        connectionLost(socket);
    }

    /**
     * The socket check makes the read thread and a failed write() on the same link report the loss
     * only once; stop() then sends STATE_CONNECTLOST before the DEVICE_LOST toast.
     */
    private synchronized void connectionLost(BluetoothSocket socket) {
        if (mSocket != socket) {
            return;
        }
        stop();
        sendToast(Constants.DEVICE_LOST);
    }

    public synchronized boolean isConnected() {
        return mState == Constants.STATE_CONNECTED;
    }

    public synchronized String getConnectedDeviceMac() {
        // mDevice cannot be null here, since STATE_CONNECTED is set only while mDevice is the
        // connected device and stop() clears both together.
        return mState == Constants.STATE_CONNECTED ? mDevice.getAddress() : "";
    }

    /**
     * The socket is taken under the lock but written outside it, so a slow write does not hold up
     * connect() or stop(); with no socket the bytes are dropped.
     */
    public void write(byte[] out) {
        BluetoothSocket socket;
        synchronized (this) {
            socket = mSocket;
        }
        if (socket == null) {
            return;
        }
        try {
            socket.getOutputStream().write(out);
        } catch (IOException e) {
            LogUtil.e(TAG, "write failed: " + e.getMessage());
            // A failed write is treated as a lost link, the same as a failed read.
            connectionLost(socket);
        }
    }

    /**
     * Closes the link; an open one is reported as lost.
     */
    public synchronized void stop() {
        // Both fields are cleared before the close, so the reading thread woken by it sees a
        // different mSocket and returns quietly.
        BluetoothSocket socket = mSocket;
        BluetoothDevice device = mDevice;
        mSocket = null;
        mDevice = null;
        // Only a link that had a socket reports CONNECTLOST; stopping while still connecting sends
        // no state message at all.
        if (socket != null) {
            closeSocket(socket);
            setState(Constants.STATE_CONNECTLOST, device);
        }
        mState = Constants.STATE_NONE;
    }

    private void setState(int state, BluetoothDevice device) {
        mState = state;
        // arg1 carries the new state and arg2 is unused at -1; the device rides in the bundle
        // under DEVICE_TARGET.
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.DEVICE_TARGET, device);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private void sendToast(String text) {
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Accepts null for the case where socket creation failed; a failing close is only logged.
     */
    private void closeSocket(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "close failed: " + e.getMessage());
        }
    }
}
