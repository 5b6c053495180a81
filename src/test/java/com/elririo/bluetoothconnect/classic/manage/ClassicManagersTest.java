/*
 * Tests the three classic Bluetooth managers with socket shadows from Headset standing in for
 * RFCOMM links. BlueManager connects to whitelisted devices found by discovery, while BlueManager2
 * and BlueManager3 work through the bonded device list. BlueManager3 also holds several
 * connections up to a limit. Connecting and reading happen off the test thread, so tests poll with
 * await before each assertion. tearDown shuts down each manager that still has an instance. The
 * tests check event order, frames tagged with the sender's mac, commands written to the socket,
 * filters closing connected devices, parser-driven closing of repeating streams, and freed slots.
 */
package com.elririo.bluetoothconnect.classic.manage;

import static com.elririo.bluetoothconnect.Headset.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.elririo.bluetoothconnect.Frames;
import com.elririo.bluetoothconnect.Headset;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.OnSearchDeviceListener;
import com.elririo.bluetoothconnect.parSer.Parser3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The shadows make sockets that the managers open connect to Headset fakes instead of real
 * devices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Headset.SocketShadow.class, Headset.ClosingSocketShadow.class})
public class ClassicManagersTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Headset.Events events = new Headset.Events();
    private final Frames.Recorder recorder = new Frames.Recorder();

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("00:11:22:33:44:AA");
    }

    @After
    public void tearDown() {
        // After close or destroy, getInstance returns null, so instanceof skips those managers;
        // each type has its own shutdown call.
        for (Object manager : new Object[]{BlueManager.getInstance(), BlueManager2.getInstance(), BlueManager3.getInstance()}) {
            if (manager instanceof BlueManager) {
                ((BlueManager) manager).close();
            } else if (manager instanceof BlueManager2) {
                ((BlueManager2) manager).destroy();
            } else if (manager instanceof BlueManager3) {
                ((BlueManager3) manager).destroy();
            }
        }
    }

    private void bond(Headset... headsets) {
        // A LinkedHashSet keeps the bonded devices in the order given, and the event order
        // expected by the BlueManager2 and BlueManager3 tests depends on it.
        LinkedHashSet<BluetoothDevice> devices = new LinkedHashSet<>();
        for (Headset headset : headsets) {
            devices.add(headset.device);
        }
        shadowOf(adapter).setBondedDevices(devices);
    }

    @Test
    public void blueManagerDiscoversConnectsStreamsAndWrites() throws Exception {
        Headset headset = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        final List<String> search = new ArrayList<>();
        BlueManager manager = BlueManager.init(RuntimeEnvironment.getApplication());
        manager.setOnConnectListener(events);
        manager.setOnSearchDeviceListener(new OnSearchDeviceListener() {
            @Override
            public void onStartDiscovery() {
                search.add("start");
            }

            @Override
            public void onSearchCompleted(List<BlueConnectDevice> bondedList, List<BlueConnectDevice> newList) {
                search.add("completed " + bondedList.get(0).getName());
            }

            @Override
            public void onError(Exception e) {
                search.add("error");
            }
        });
        manager.setParser(new Parser3(recorder, null));
        manager.setWhiteList("BrainLink_Pro,Blocked");
        manager.setFilter("Blocked");
        manager.startScanDevice();
        // startScanDevice must put the adapter into discovery.
        assertTrue(adapter.isDiscovering());

        // A stranger that is not whitelisted and a whitelisted but filtered device are found
        // first, so only BrainLink_Pro connects.
        new Headset("00:11:22:33:44:02", "Stranger").found();
        new Headset("00:11:22:33:44:03", "Blocked").found();
        headset.found();
        await(() -> events.has("success BrainLink_Pro"));
        assertEquals(Arrays.asList("start BrainLink_Pro", "connecting BrainLink_Pro", "success BrainLink_Pro"), events.events);
        // Discovery is no longer running once the headset is connected.
        assertFalse(adapter.isDiscovering());

        headset.send(Frames.concat(Frames.brainwave(0, 61, 42), Frames.raw(-300)));
        await(() -> recorder.raws.size() == 1);
        assertEquals(61, recorder.waves.get(0).att);
        assertEquals(Arrays.asList(headset.mac(), headset.mac()), recorder.macs);

        manager.write("B01:0011;".getBytes());
        // classicCommand(9) reads 9 bytes, the length of "B01:0011;".
        assertEquals("B01:0011;", headset.classicCommand(9));

        // The discovery-finished broadcast leads to onSearchCompleted once idle() delivers it, and
        // the first bonded entry there is the headset.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Headset.idle();
        assertEquals(Arrays.asList("start", "completed BrainLink_Pro"), search);

        manager.closeDevice();
        assertFalse(manager.isConnected());
        manager.close();
        assertNull(BlueManager.getInstance());
    }

    @Test
    public void blueManagerClosesTheConnectedHeadsetByFilterAndByMac() throws Exception {
        Headset first = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        Headset second = new Headset("00:11:22:33:44:02", "BrainLink_Lite_D");
        BlueManager manager = BlueManager.init(RuntimeEnvironment.getApplication());
        manager.setOnConnectListener(events);
        manager.setParser(new Parser3(recorder, manager));
        manager.setWhiteList("BrainLink_Pro,BrainLink_Lite_D");
        manager.startScanDevice();
        first.found();
        second.found();
        first.send(Frames.raw(1));
        await(() -> recorder.raws.size() == 1);

        // a filter that holds the connected headset closes it; the other found one connects
        manager.setFilter("Blocked,BrainLink_Pro");
        // Filtering the connected BrainLink_Pro closes it, and the already found BrainLink_Lite_D
        // connects in its place.
        await(() -> events.has("success BrainLink_Lite_D"));
        assertTrue(events.has("lost BrainLink_Pro"));
        // the parser closes the headset that sends ten repeating good-signal packets
        sendRepeatingPackets(second);
        await(() -> !second.socket().isConnected());
        assertFalse(manager.isConnected());
    }

    @Test
    public void blueManagerSwitchedOffWhileConnectingIsNotConnected() throws Exception {
        Headset headset = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        final BlueManager manager = BlueManager.init(RuntimeEnvironment.getApplication());
        // Turning off setCanConnect during onConnectting ends the attempt with a failed event and
        // no connection.
        Headset.Events stopping = new Headset.Events() {
            @Override
            public void onConnectting(BlueConnectDevice device) {
                super.onConnectting(device);
                manager.setCanConnect(false);
            }
        };
        manager.setOnConnectListener(stopping);
        manager.setWhiteList("BrainLink_Pro");
        manager.startScanDevice();
        headset.found();
        await(() -> stopping.has("failed BrainLink_Pro"));
        assertFalse(manager.isConnected());
    }

    // Ten brainwave packets with signal 0, att 50 and med 50 are followed by one raw frame of
    // value 0.
    private static void sendRepeatingPackets(Headset headset) throws Exception {
        for (int i = 0; i < 10; i++) {
            headset.send(Frames.brainwave(0, 50, 50));
        }
        headset.send(Frames.raw(0));
    }

    @Test
    public void blueManager2TriesTheNextDeviceAfterAFailure() throws Exception {
        Headset refusing = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        Headset headset = new Headset("00:11:22:33:44:02", "BrainLink_Lite_D");
        Headset third = new Headset("00:11:22:33:44:04", "BrainLink");
        Headset fourth = new Headset("00:11:22:33:44:05", "BrainLink_2");
        // The bonded order is Other, refusing, headset, third, fourth. With the whitelist, Other
        // is skipped, refusing fails, and BrainLink_Lite_D is the first success.
        refusing.refuse();
        bond(new Headset("00:11:22:33:44:03", "Other"), refusing, headset, third, fourth);
        BlueManager2 manager = BlueManager2.init(RuntimeEnvironment.getApplication());
        manager.setWhiteList("BrainLink_Pro,BrainLink***");
        manager.setParser(new Parser3(recorder, manager));
        manager.setOnConnectListener(events);
        manager.startConnect();
        await(() -> events.has("success BrainLink_Lite_D"));
        assertEquals(Arrays.asList("start BrainLink_Pro", "connecting BrainLink_Pro", "failed BrainLink_Pro",
                "start BrainLink_Lite_D", "connecting BrainLink_Lite_D", "success BrainLink_Lite_D"), events.events);

        headset.send(Frames.raw(-300));
        await(() -> recorder.raws.size() == 1);
        assertEquals(Arrays.asList(headset.mac()), recorder.macs);
        manager.write("B01:0011;".getBytes());
        assertEquals("B01:0011;", headset.classicCommand(9));

        // the parser closes the headset that sends ten repeating good-signal packets, then a
        // filter that holds the next one closes it
        sendRepeatingPackets(headset);
        await(() -> events.has("success BrainLink"));
        assertTrue(events.has("lost BrainLink_Lite_D"));
        third.send(Frames.raw(1));
        await(() -> recorder.raws.contains(1));
        // Filtering BrainLink closes the third headset, yet BrainLink_2 still connects, so the
        // filter did not match it by substring.
        manager.setFilter("BrainLink");
        await(() -> events.has("success BrainLink_2"));
        assertTrue(events.has("lost BrainLink"));
        fourth.send(Frames.raw(2));
        await(() -> recorder.raws.contains(2));

        // closeConnect reports the loss of the last connected headset.
        manager.closeConnect();
        await(() -> events.has("lost BrainLink_2"));
        manager.destroy();
        assertNull(BlueManager2.getInstance());
    }

    @Test
    public void blueManager2ConnectsWithoutAParserAndDropsWritesAfterCloseConnect() throws Exception {
        Headset headset = new Headset("00:11:22:33:44:02", "BrainLink_Lite_D");
        bond(headset);
        BlueManager2 manager = BlueManager2.init(RuntimeEnvironment.getApplication());
        manager.setWhiteList("BrainLink_Lite_D");
        manager.setOnConnectListener(events);
        manager.startConnect();
        await(() -> events.has("success BrainLink_Lite_D"));
        manager.write("B01:0011;".getBytes());
        assertEquals("B01:0011;", headset.classicCommand(9));
        assertTrue(manager.isConnected());

        // A write after closeConnect must return without throwing; the test asserts nothing more.
        manager.closeConnect();
        manager.write("B01:0010;".getBytes());
    }

    @Test
    public void blueManager3ConnectsUpToTheLimitEachWithItsOwnParser() throws Exception {
        Headset first = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        Headset second = new Headset("00:11:22:33:44:02", "BrainLink_Lite_D");
        Headset third = new Headset("00:11:22:33:44:03", "BrainLink");
        // The bonded order with a limit of 2 connects the first two BrainLink devices, skips
        // Other, and leaves the third waiting.
        bond(first, second, new Headset("00:11:22:33:44:04", "Other"), third);
        Frames.Recorder shared = new Frames.Recorder();
        BlueManager3 manager = BlueManager3.init(RuntimeEnvironment.getApplication());
        manager.setWhiteList("BrainLink***");
        manager.setEegPowerDataListener(recorder);
        // The per-device listener gets each frame with its mac, and the shared parser's recorder
        // collects raw values from both headsets in arrival order, 1 then 2.
        manager.setParder(new Parser3(shared, null));
        manager.setOnConnectListener(events);
        manager.setMaxConnectSize(2);
        manager.startConnect();
        await(() -> events.has("success BrainLink_Lite_D"));
        assertEquals(2, manager.getConnectSize());
        assertEquals(Arrays.asList("start BrainLink_Pro", "connecting BrainLink_Pro", "success BrainLink_Pro",
                "start BrainLink_Lite_D", "connecting BrainLink_Lite_D", "success BrainLink_Lite_D"), events.events);

        first.send(Frames.raw(1));
        await(() -> recorder.raws.size() == 1);
        second.send(Frames.raw(2));
        await(() -> recorder.raws.size() == 2);
        assertEquals(Arrays.asList(first.mac(), second.mac()), recorder.macs);
        assertEquals(Arrays.asList(1, 2), shared.raws);

        // the freed place goes to the third headset
        manager.disconnectDeviceByMac(first.mac());
        await(() -> events.has("success BrainLink"));
        assertTrue(events.has("lost BrainLink_Pro"));
        // After the third headset takes the freed slot, the count is back at the limit of 2.
        assertEquals(2, manager.getConnectSize());

        // Once connecting is stopped and every connection closed, the count drops to 0.
        manager.stopConnecting();
        manager.closeConnect();
        assertEquals(0, manager.getConnectSize());
        manager.destroy();
        assertNull(BlueManager3.getInstance());
    }
}
