/*
 * Bridges Bluetooth EEG headsets to Unity by sending each device value to a named Unity game
 * object through UnityPlayer.UnitySendMessage. Each init call from Unity adds a handler for one
 * object name, raises the connection limit and scans again. The link manager is created once, on
 * the first call, and its connect listener binds each newly connected device's address to the
 * first handler still without one, then clears that address when the connection is lost. Data
 * callbacks find the handler by MAC and send every value as a string to a fixed Unity method name.
 */
package com.elririo.bluetoothconnect.unity;

import android.os.Bundle;
import android.text.TextUtils;

import com.elririo.bluetoothconnect.LinkManager;
import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class UnityToAndroidActivity extends UnityPlayerActivity {
    private LinkManager linkManager;

    /**
     * Kept in registration order, which decides which Unity object receives the next device to
     * connect.
     */
    private ArrayList<BleListenerHandler> handlers = new ArrayList<>();



    /**
     * Pairs one Unity object name with the MAC of the device bound to it; deviceMac stays null
     * until a connection succeeds and goes back to null on loss.
     */
    private class BleListenerHandler {
        String objectName;
        String deviceMac;
        /**
         * A handler with a null MAC is free to take the next device that connects.
         */
        public Boolean hasMac() {
            return this.deviceMac != null;
        }
        // Forwards device data to the Unity object registered for the matching MAC
        EEGPowerDataListener eegPowerDataListener = new EEGPowerDataListener() {
            @Override
            public void onBrainWavedata(String mac, final BrainWave data) {
                // Searches the shared list rather than using its own handler, so whichever
                // listener instance the link manager calls still reaches the right object;
                // TextUtils.equals treats two nulls as equal.
                for (BleListenerHandler handler : handlers) {
                    if (!TextUtils.equals(handler.deviceMac, mac)) {
                        continue;
                    }
                    // Each value is turned into text by string concatenation, since
                    // UnitySendMessage passes a single string argument.
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceivePoorSignal", "" + data.signal);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveAttention", "" + data.att);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveMeditation", "" + data.med);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveDelta", "" + data.delta);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveTheta", "" + data.theta);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveLowAlpha", "" + data.lowAlpha);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveHighAlpha", "" + data.highAlpha);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveLowBeta", "" + data.lowBeta);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveHighBeta", "" + data.highBeta);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveLowGamma", "" + data.lowGamma);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveHighGamma", "" + data.middleGamma);

                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveAp4_0", "" + data.ap);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveBatteryCapacity", "" + data.batteryCapacity);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveHardwareversion4_0", "" + data.hardwareversion);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveHeaetRate", "" + data.heartRate);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveTemperature", "" + data.temperature);
                    // Stops at the first match, so only one object receives a device's data even
                    // if two handlers held the same MAC.
                    break;
                }
            }

            @Override
            public void onRawData(String mac, final int raw) {
                for (BleListenerHandler handler : handlers) {
                    if (!TextUtils.equals(handler.deviceMac, mac)) {
                        continue;
                    }
                    // Unity must define this method with the exact lower-case spelling used here.
                    UnityPlayer.UnitySendMessage(handler.objectName, "receiveRaw", "" + raw);
                    break;
                }
            }


            @Override
            public void onGravity(String mac, final Gravity gravity) {
                for (BleListenerHandler handler : handlers) {
                    if (!TextUtils.equals(handler.deviceMac, mac)) {
                        continue;
                    }
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveXValue", "" + gravity.X);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveYValue", "" + gravity.Y);
                    UnityPlayer.UnitySendMessage(handler.objectName, "ReceiveZValue", "" + gravity.Z);
                    break;
                }
            }

            @Override
            public void onRR(String mac ,final ArrayList<Integer> list,final int psv) {

            }
        };

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Called by each receiving Unity object with its own name: the object gets the values of the
     * next headset that connects.
     */
    public void init(String objectName) {
        // Only the first call creates the link manager and registers the connect listener; later
        // calls reuse both, and the listener sees every handler through the shared list.
        if (linkManager == null) {
            linkManager = LinkManager.init(this);
            linkManager.setOnConnectListener(new OnConnectListener() {
                @Override
                public void onConnectStart(BlueConnectDevice device) {
                }

                @Override
                public void onConnectting(BlueConnectDevice device) {
                }

                @Override
                public void onConnectFailed(BlueConnectDevice device) {
                }

                @Override
                public void onConnectSuccess(BlueConnectDevice device) {
                    // Binds the device to the earliest registered handler with no MAC; if every
                    // handler already has one, the device gets no Unity object and its data is not
                    // forwarded.
                    for (BleListenerHandler handler : handlers) {
                        if (!handler.hasMac()) {
                            handler.deviceMac = device.getAddress();
                            break;
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onConnectionLost(BlueConnectDevice device) {
                    // Frees the handler bound to the lost device so a later successful connection
                    // can reuse that Unity object.
                    for (BleListenerHandler handler : handlers) {
                        if (TextUtils.equals(handler.deviceMac, device.getAddress())) {
                            handler.deviceMac = null;
                            break;
                        }
                    }
                }
            });
        }
        // The handler is added before the list size is read below, so the connection limit counts
        // this call.
        BleListenerHandler handler = new BleListenerHandler();
        handler.objectName = objectName;
        handlers.add(handler);
        // Hands over the newest handler's listener; because each listener searches the shared
        // list, any one of them can serve every handler.
        linkManager.setMultiEEGPowerDataListener(handler.eegPowerDataListener);
        // One connection per registered Unity object, for example the third init call raises the
        // limit to 3.
        linkManager.setMaxConnectSize(handlers.size());
        // Scanning starts again on each call so the extra connection slot can be filled.
        linkManager.startScan();
    }
}
