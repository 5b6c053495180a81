/*
 * Shows how an app uses LinkManager: with the shadow adapter enabled and a Headset's advertisement
 * registered on the LE scanner, it initializes the singleton with the application, sets a
 * connection listener and a data listener, starts a scan and lets the headset send frames that the
 * listener prints with the sender's mac. onDestroy ends the session. It asserts nothing; its
 * output is printed.
 */
package com.elririo.bluetoothconnect;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * An app's part, with a stand-in headset played by Robolectric:
 * mvn -B -q test -Dtest=LinkManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class LinkManagerExample {

    @Test
    public void run() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Headset headset = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        // Registered before the scan starts, so the LE scan reports the headset as soon as it
        // begins.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(headset.advertisement());

        // the app's part
        LinkManager linkManager = LinkManager.init(RuntimeEnvironment.getApplication());
        // Subclassing Events keeps the other connection events recorded while only success is
        // printed.
        linkManager.setOnConnectListener(new Headset.Events() {
            @Override
            public void onConnectSuccess(com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice device) {
                System.out.println("connected " + device.getName() + " " + device.getAddress());
            }
        });
        linkManager.setMultiEEGPowerDataListener(new EEGPowerDataListener() {
            @Override
            public void onBrainWavedata(String mac, BrainWave brainWave) {
                System.out.println(mac + " brainwave " + brainWave);
            }

            @Override
            public void onRawData(String mac, int rawData) {
                System.out.println(mac + " raw " + rawData);
            }

            @Override
            public void onGravity(String mac, Gravity gravity) {
                System.out.println(mac + " gravity x=" + gravity.X + " y=" + gravity.Y + " z=" + gravity.Z);
            }

            @Override
            public void onRR(String mac, ArrayList<Integer> list, int psv) {
                System.out.println(mac + " rr " + list);
            }
        });
        linkManager.startScan();
        // Idling lets the connect posted on the main looper complete, so the headset has a GATT
        // and send() takes the BLE path.
        Headset.idle();

        // the headset sends a brainwave, two raw samples and a gravity reading
        headset.send(Frames.concat(Frames.brainwave(0, 61, 42), Frames.raw(-300), Frames.raw(512),
                Frames.gravity(-16, 980, 35)));
        // With four frames in one notification, the data listener prints a brainwave line, raw
        // -300, raw 512 and a gravity line, each with the headset's mac.
        linkManager.onDestroy();
    }
}
