/*
 * Drives BleManager against Robolectric's shadow Bluetooth adapter. setUp enables the adapter,
 * creates the manager from the application and attaches a Headset.Events listener for connection
 * events and a Frames.Recorder for decoded data; tearDown destroys the manager. Tests fake scan
 * results by calling every registered LeScanCallback directly, then advance the main looper so the
 * delayed connection steps run. They then inspect the event strings, the recorded frames, the scan
 * callbacks still registered, descriptor values and the commands that reached each headset.
 */
package com.elririo.bluetoothconnect.ble.conn;

import static com.elririo.bluetoothconnect.Headset.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.elririo.bluetoothconnect.Frames;
import com.elririo.bluetoothconnect.Headset;
import com.elririo.bluetoothconnect.ble.utils.UUIDUtils;
import com.elririo.bluetoothconnect.parSer.Parser3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    /**
     * Robolectric's default adapter, reached through shadowOf to switch it on and to read the scan
     * callbacks that the manager registers.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Headset.Events events = new Headset.Events();
    private final Frames.Recorder recorder = new Frames.Recorder();
    private BleManager manager;

    @Before
    public void setUp() {
        // The adapter is enabled before init so that startScanBleDevice registers a scan callback;
        // scansWhenBluetoothComesOn switches it off again for its own case.
        shadowOf(adapter).setEnabled(true);
        manager = BleManager.init(RuntimeEnvironment.getApplication());
        manager.setOnConnectListener(events);
        manager.setEegPowerDataListener(recorder);
    }

    @After
    public void tearDown() {
        // Each test ends by destroying the manager that setUp created.
        manager.destroy();
    }

    /** The LE scan sees the headsets, and the connection's 500 ms pause passes. */
    private void scanFinds(Headset... headsets) {
        // Every headset is reported to every registered callback with an RSSI of -60 and no scan
        // record.
        for (Headset headset : headsets) {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(headset.device, -60, null);
            }
        }
        // The looper advances 500 ms once per headset, so two headsets get 1000 ms, enough for two
        // connections made one after another, each with its own pause.
        for (int i = 0; i < headsets.length; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void connectsNotifiesStreamsWritesAndDisconnects() throws Exception {
        Headset headset = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        Frames.Recorder shared = new Frames.Recorder();
        manager.setParder(new Parser3(shared, null));
        manager.setWhiteList("BrainLink_Pro");
        manager.startScanBleDevice();
        scanFinds(headset);
        assertEquals(Arrays.asList("start BrainLink_Pro", "success BrainLink_Pro"), events.events);
        // After the connection, the notify characteristic's client configuration descriptor holds
        // ENABLE_NOTIFICATION_VALUE, which shows that the manager subscribed to notifications.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                headset.notifyCharacteristic.getDescriptor(UUIDUtils.CCC).getValue());
        // the limit is reached, so the scan stops
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // One notification carries three frames: a brainwave with att 61, a raw value of -300 and
        // a gravity reading. The recorder logs the headset's mac once for each of the three
        // frames.
        headset.send(Frames.concat(Frames.brainwave(0, 61, 42), Frames.raw(-300), Frames.gravity(1, 2, 3)));
        assertEquals(61, recorder.waves.get(0).att);
        assertEquals(Arrays.asList(-300), recorder.raws);
        assertEquals(Arrays.asList(headset.mac(), headset.mac(), headset.mac()), recorder.macs);
        assertEquals(Arrays.asList(-300), shared.raws);

        // The command string must arrive at the headset unchanged.
        manager.writeToFirstDeviceWithValue("B01:0011;");
        assertEquals("B01:0011;", headset.lastBleCommand());

        // Disconnecting by mac reports the loss and frees the only slot.
        manager.disconnectDevice(headset.mac());
        assertTrue(events.has("lost BrainLink_Pro"));
        assertEquals(0, manager.getConnectSize());
        // a free slot starts the scan again
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        scanFinds(headset);
        // Two success events, the first connection and the reconnect after the scan restarted on
        // its own.
        assertEquals(2, events.events.stream().filter("success BrainLink_Pro"::equals).count());

        // after disconnecting all, a scan connects the headset again; close stops it
        manager.disconnectDevice();
        assertEquals(0, manager.getConnectSize());
        // After the no-argument disconnectDevice, the scan is started explicitly, and the headset
        // connects a third time.
        manager.startScanBleDevice();
        scanFinds(headset);
        assertEquals(3, events.events.stream().filter("success BrainLink_Pro"::equals).count());
        manager.close();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // close also leaves no broadcast receivers registered on the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void aHeadsetWithoutTheServiceLeavesNoGattBehind() {
        // Both headsets share the advertised name, so only the missing service tells them apart.
        Headset bare = new Headset("00:11:22:33:44:02", "BrainLink_Pro");
        // its link comes up, but it has no services to discover
        shadowOf(bare.device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).getGattCallback()
                .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        Headset headset = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        manager.setWhiteList("BrainLink_Pro");
        manager.startScanBleDevice();
        scanFinds(bare, headset);
        // The service-less headset fails before the second one starts, so connections run one at a
        // time and a failure does not block the next device.
        assertEquals(Arrays.asList("start BrainLink_Pro", "failed BrainLink_Pro", "start BrainLink_Pro", "success BrainLink_Pro"), events.events);
        manager.writeToFirstDeviceWithValue("B01:0011;");
        assertEquals("B01:0011;", headset.lastBleCommand());
    }

    @Test
    public void matchesStarredNamesSkipsFilteredOnesAndKeepsTheLimit() {
        // The whitelist holds a starred pattern and a plain name, and the filter excludes Blocked
        // even though it is whitelisted. Traced through the scan, Blocked is filtered, Other is
        // not whitelisted, MyEEG01 and EEG-2 match the starred entry, and EEG-3 is skipped because
        // the limit of 2 is reached. MyEEG01 matching shows the starred entry is not tied to the
        // start of the name.
        manager.setWhiteList("EEG***,Blocked");
        manager.setFilter("Blocked");
        manager.setMaxConnectSize(2);
        manager.startScanBleDevice();
        scanFinds(new Headset("00:11:22:33:44:01", "Blocked"), new Headset("00:11:22:33:44:02", "Other"),
                new Headset("00:11:22:33:44:03", "MyEEG01"), new Headset("00:11:22:33:44:04", "EEG-2"),
                new Headset("00:11:22:33:44:05", "EEG-3"));
        assertEquals(Arrays.asList("start MyEEG01", "success MyEEG01", "start EEG-2", "success EEG-2"), events.events);
        assertEquals(2, manager.getConnectSize());
    }

    @Test
    public void fakeConnectionDropsTheDevice() throws Exception {
        Headset headset = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        manager.setWhiteList("BrainLink_Pro");
        manager.startScanBleDevice();
        scanFinds(headset);
        // Ten identical packets, each a brainwave with signal 0, att 50 and med 50 followed by a
        // raw 0, make the manager treat the stream as a fake connection and drop the headset.
        for (int i = 0; i < 10; i++) {
            headset.send(Frames.concat(Frames.brainwave(0, 50, 50), Frames.raw(0)));
        }
        assertTrue(events.has("lost BrainLink_Pro"));
        assertEquals(0, manager.getConnectSize());
    }

    @Test
    public void scansWhenBluetoothComesOn() {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off and always-available BLE scanning off, startScanBleDevice registers
        // no callback.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        manager.startScanBleDevice();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(adapter).setEnabled(true);
        // The STATE_ON broadcast, delivered by idle(), makes the manager start the scan that it
        // could not start before.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }
}
