/*
 * Drives FastBleManager against Robolectric's shadow LE scanner. setUp enables the adapter and
 * queues two advertisements, one from a non-whitelisted device and one from the shared headset. It
 * then creates the manager with an event listener, a whitelist and a multi-device data recorder.
 * Connecting and subscribing each follow a 100 ms delay on the main looper, so tests advance the
 * looper in 100 ms steps. The tests check event order, slot counts, streamed frames, the written
 * command, and behaviour after loss, a failed subscription, close and re-init.
 */
package com.elririo.bluetoothconnect.ble.conn;

import static com.elririo.bluetoothconnect.Headset.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.elririo.bluetoothconnect.Frames;
import com.elririo.bluetoothconnect.Headset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FastBleManagerTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Headset.Events events = new Headset.Events();
    private final Frames.Recorder recorder = new Frames.Recorder();
    /**
     * One headset instance is shared by every test, and its advertisement is queued in setUp.
     */
    private final Headset headset = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
    private FastBleManager manager;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        // The Other advertisement is queued first, yet only the whitelisted name appears in the
        // events.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new Headset("00:11:22:33:44:02", "Other").advertisement());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(headset.advertisement());
        manager = FastBleManager.init(RuntimeEnvironment.getApplication());
        manager.setOnConnectListener(events);
        manager.setWhiteList("BrainLink_Pro");
        manager.setMultiEEGPowerDataListener(recorder);
    }

    @After
    public void tearDown() {
        manager.destroy();
    }

    /** Scans and waits out the two 100 ms pauses before connect and subscribe. */
    private void scanAndConnect() {
        manager.startScanBleDevice();
        // Two separate 100 ms steps run the connect delay and then the subscribe delay, each after
        // the task before it has queued it.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void connectsSubscribesStreamsWritesAndDisconnects() throws Exception {
        scanAndConnect();
        assertEquals(Arrays.asList("start BrainLink_Pro", "success BrainLink_Pro"), events.events);
        assertEquals(1, manager.getConnectSize());
        // No scan callbacks remain after the connection, so the scan has stopped.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        headset.send(Frames.concat(Frames.brainwave(0, 61, 42), Frames.raw(-300), Frames.gravity(1, 2, 3)));
        assertEquals(61, recorder.waves.get(0).att);
        assertEquals(Arrays.asList(-300), recorder.raws);
        assertEquals(Arrays.asList(headset.mac(), headset.mac(), headset.mac()), recorder.macs);

        manager.writeToFirstDeviceWithValue("B01:0011;");
        // The write reaches the headset only after the main looper runs its pending tasks.
        idle();
        assertEquals("B01:0011;", headset.lastBleCommand());

        manager.disconnectDeviceByMac(headset.mac());
        assertTrue(events.has("lost BrainLink_Pro"));
        assertEquals(0, manager.getConnectSize());

        // the freed slot takes the next connection
        scanAndConnect();
        headset.send(Frames.raw(7));
        // The same recorder gets data from the new connection, so the raw values add up to -300
        // then 7.
        assertEquals(Arrays.asList(-300, 7), recorder.raws);
        manager.close();
        // Two losses: the disconnect by mac and the one that close reports for the second
        // connection.
        assertEquals(2, events.events.stream().filter("lost BrainLink_Pro"::equals).count());
    }

    @Test
    public void lossFreesTheSlot() throws Exception {
        scanAndConnect();
        BluetoothGatt gatt = headset.gatt();
        // Calling the GATT callback directly with STATE_DISCONNECTED stands for a link drop on the
        // headset's side, with no disconnect call from the manager.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(events.has("lost BrainLink_Pro"));
        assertEquals(0, manager.getConnectSize());
        scanAndConnect();
        assertEquals(2, events.events.stream().filter("success BrainLink_Pro"::equals).count());
    }

    @Test
    public void aFailedSubscriptionFreesItsSlotForTheReconnect() throws Exception {
        // The first 100 ms step reaches the connect, so headset.gatt() exists before notifications
        // are refused on that link.
        manager.startScanBleDevice();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // the first link refuses notifications
        shadowOf(headset.gatt()).disallowCharacteristicNotification(headset.notifyCharacteristic);
        // Three more steps cover the refused subscription, the reconnect and its successful
        // subscription, which gives two start events, one success and no failed event.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(Arrays.asList("start BrainLink_Pro", "start BrainLink_Pro", "success BrainLink_Pro"), events.events);
        headset.send(Frames.raw(7));
        assertEquals(Arrays.asList(7), recorder.raws);
    }

    @Test
    public void closeStopsTheScanAndInitAfterDestroyStartsAgain() {
        // After close, a whitelisted device that appears within 200 ms produces no events.
        manager.setWhiteList("Mind Link");
        manager.startScanBleDevice();
        manager.close();
        new Headset("00:11:22:33:44:03", "Mind Link").appear();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(events.events.isEmpty());

        manager.destroy();
        // Listeners and the whitelist are set again on the new instance before scanning.
        manager = FastBleManager.init(RuntimeEnvironment.getApplication());
        manager.setOnConnectListener(events);
        manager.setWhiteList("BrainLink_Pro");
        manager.setMultiEEGPowerDataListener(recorder);
        scanAndConnect();
        assertEquals(Arrays.asList("start BrainLink_Pro", "success BrainLink_Pro"), events.events);
    }
}
