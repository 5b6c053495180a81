/*
 * Robolectric tests of LinkManager's scanning, connecting, streaming, writing and allow-list
 * behaviour against Headset objects. Each test starts with an enabled shadow adapter and a fresh
 * LinkManager reporting to an Events recorder; tearDown destroys the LinkManager, if any remains,
 * and the fastble BleManager singleton so nothing carries into the next test. BLE work runs on the
 * paused main looper and is driven by idle() or passSeconds(), while classic links run on their
 * own threads and are waited for with await().
 */
package com.elririo.bluetoothconnect;

import static com.elririo.bluetoothconnect.Headset.await;
import static com.elririo.bluetoothconnect.Headset.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.elririo.bluetoothconnect.callback.ScanCallBack;
import com.elririo.bluetoothconnect.callback.WhiteListCallBack;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * SocketShadow makes every classic connect use the Headset's own socket, which the tests feed and
 * read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Headset.SocketShadow.class)
public class LinkManagerTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Headset.Events events = new Headset.Events();
    private final List<String> found = new ArrayList<>();
    private final List<String> whiteListReplies = new ArrayList<>();
    private LinkManager linkManager;

    private final ScanCallBack scanCallBack = new ScanCallBack() {
        @Override
        public void onScaningDeviceFound(BlueConnectDevice device) {
            // Entries look like "BrainLink_Pro type 2", type following BlueConnectDevice's
            // numbering.
            found.add(device.getName() + " type " + device.type);
        }

        @Override
        public void onScanFinish() {
            found.add("finish");
        }
    };

    private final WhiteListCallBack whiteListCallBack = new WhiteListCallBack() {
        @Override
        public void onSucces(String text) {
            whiteListReplies.add("ok " + text);
        }

        @Override
        public void onError(String method, String text) {
            whiteListReplies.add(method + " " + text);
        }
    };

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        linkManager = LinkManager.init(RuntimeEnvironment.getApplication());
        linkManager.setOnConnectListener(events);
    }

    @After
    public void tearDown() {
        // onDestroyEndsItAll leaves no instance behind, so the null check is needed.
        if (LinkManager.getInstance() != null) {
            LinkManager.getInstance().onDestroy();
        }
        com.clj.fastble.BleManager.getInstance().destroy();
    }

    private void advertise(Headset... headsets) {
        for (Headset headset : headsets) {
            // Registered before startScan so the LE scan reports them when it starts.
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(headset.advertisement());
        }
    }

    private static void passSeconds(int seconds) {
        // Moves the main looper's clock forward, running every task that falls due in that time.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void scanReportsWhitelistedBleThenClassicDevices() {
        Headset ble = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        Headset classic = new Headset("00:11:22:33:44:02", "BrainLink_Lite_D");
        Headset stranger = new Headset("00:11:22:33:44:03", "Stranger");
        advertise(ble, stranger);
        linkManager.setScanCallBack(scanCallBack);
        linkManager.startScan();
        assertEquals(Arrays.asList("BrainLink_Pro type 2"), found);

        passSeconds(5);
        assertTrue(adapter.isDiscovering());
        stranger.found();
        classic.found();
        passSeconds(5);
        assertFalse(adapter.isDiscovering());
        assertEquals(Arrays.asList("BrainLink_Pro type 2", "BrainLink_Lite_D type 1", "finish"), found);
        assertTrue(events.events.isEmpty());
    }

    @Test
    public void scanCountRescansAndStopScanStopsBoth() {
        linkManager.setScanCount(2);
        // Two rounds: the first round's LE and classic phases take 5 s each, so 10 s in, the
        // second round's LE scan is running.
        linkManager.startScan();
        passSeconds(10);
        // the second round's BLE scan runs, then its classic discovery
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        passSeconds(5);
        assertTrue(adapter.isDiscovering());
        // stopScan ends both the LE scan and discovery at once, and the 6 s that follow show no
        // further round starting.
        linkManager.stopScan();
        assertFalse(adapter.isDiscovering());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // no third round follows
        passSeconds(6);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectsAndStreamsOverBle() throws Exception {
        Headset first = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        Frames.Recorder recorder = new Frames.Recorder();
        linkManager.setMultiEEGPowerDataListener(recorder);
        advertise(first);
        linkManager.startScan();
        // a second call while the round runs changes nothing
        linkManager.startScan();
        idle();
        assertEquals(Arrays.asList("start BrainLink_Pro", "connecting BrainLink_Pro", "success BrainLink_Pro"), events.events);
        assertEquals(1, linkManager.getConnectSize());

        // Three frames in one notification give three callbacks, each with the headset's mac;
        // gravity(1, 2, 3) yields X = 2.
        first.send(Frames.concat(Frames.brainwave(0, 61, 42), Frames.raw(-300), Frames.gravity(1, 2, 3)));
        assertEquals(61, recorder.waves.get(0).att);
        assertEquals(Arrays.asList(-300), recorder.raws);
        assertEquals(2, recorder.gravities.get(0).X);
        assertEquals(Arrays.asList(first.mac(), first.mac(), first.mac()), recorder.macs);

        linkManager.writeToDevice(first.mac(), "hello");
        idle();
        assertEquals("hello", first.lastBleCommand());
        linkManager.setDataType(first.mac(), LinkManager.DATATYPE_GYRO);
        idle();
        // Setting DATATYPE_GYRO sends "B01:0011;" five times in a single write.
        assertEquals("B01:0011;B01:0011;B01:0011;B01:0011;B01:0011;", first.lastBleCommand());

        linkManager.disconnectDevice(new BlueConnectDevice(first.device));
        idle();
        assertTrue(events.has("lost BrainLink_Pro"));
        assertEquals(0, linkManager.getConnectSize());

        // the freed listener serves the next connection
        passSeconds(10);
        linkManager.startScan();
        idle();
        assertEquals(2, events.events.stream().filter("success BrainLink_Pro"::equals).count());
        first.send(Frames.raw(7));
        assertEquals(Arrays.asList(-300, 7), recorder.raws);

        // close() drops the remaining link with a "lost" event, the second for this headset.
        linkManager.close();
        idle();
        assertEquals(2, events.events.stream().filter("lost BrainLink_Pro"::equals).count());
        assertEquals(0, linkManager.getConnectSize());
    }

    @Test
    public void theBleQueueRetriesAndFreesItsPlaces() {
        Headset first = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        Headset second = new Headset("00:11:22:33:44:02", "BrainLink");
        Headset third = new Headset("00:11:22:33:44:03", "Mind Link");
        first.refuseNextGattConnect();
        linkManager.setMaxConnectSize(2);
        advertise(first, second);
        linkManager.startScan();
        idle();
        assertEquals(Arrays.asList("start BrainLink_Pro", "failed BrainLink_Pro", "start BrainLink_Pro", "connecting BrainLink_Pro",
                "success BrainLink_Pro", "start BrainLink", "connecting BrainLink", "success BrainLink"), events.events);

        linkManager.disconnectDevice(new BlueConnectDevice(first.device));
        third.appear();
        assertTrue(events.has("success Mind Link"));
        assertEquals(2, linkManager.getConnectSize());
    }

    @Test
    public void connectsAndStreamsOverClassic() throws Exception {
        Headset headset = new Headset("00:11:22:33:44:05", "BrainLink_Lite_D");
        Frames.Recorder recorder = new Frames.Recorder();
        linkManager.setMultiEEGPowerDataListener(recorder);
        linkManager.startScan();
        passSeconds(5);
        headset.found();
        await(() -> events.has("success BrainLink_Lite_D"));
        assertEquals("start BrainLink_Lite_D", events.events.get(0));
        assertFalse(adapter.isDiscovering());
        assertEquals(1, linkManager.getConnectSize());

        headset.send(Frames.concat(Frames.brainwave(0, 61, 42), Frames.raw(-300)));
        await(() -> recorder.raws.size() == 1);
        assertEquals(61, recorder.waves.get(0).att);
        assertEquals(Arrays.asList(headset.mac(), headset.mac()), recorder.macs);

        // Both writes go to the socket in order: "hello" plus five "B01:0010;" make the 50 bytes
        // read back.
        linkManager.writeToDevice(headset.mac(), "hello");
        linkManager.setDataType(LinkManager.DATATYPE_DEFAULT);
        assertEquals("helloB01:0010;B01:0010;B01:0010;B01:0010;B01:0010;", headset.classicCommand(50));

        linkManager.disconnectDevice(new BlueConnectDevice(headset.device));
        await(() -> events.has("lost BrainLink_Lite_D"));
        assertEquals(0, linkManager.getConnectSize());
    }

    @Test
    public void classicLossAndFailureAreReported() throws Exception {
        Headset headset = new Headset("00:11:22:33:44:05", "BrainLink_Lite_D");
        linkManager.connectDevice(new BlueConnectDevice(headset.device, -50, null, 1));
        await(() -> events.has("success BrainLink_Lite_D"));
        // Closing the feeder ends the socket's input stream, so the library's read returns -1 and
        // the loss is reported.
        shadowOf(headset.socket()).getInputStreamFeeder().close();
        await(() -> events.has("lost BrainLink_Lite_D"));
        assertEquals(0, linkManager.getConnectSize());

        Headset refusing = new Headset("00:11:22:33:44:06", "BrainLink");
        // Refused before the scan starts, so the library's classic connect later fails.
        refusing.refuse();
        linkManager.setScanCount(3);
        linkManager.startScan();
        passSeconds(5);
        refusing.found();
        await(() -> events.has("failed BrainLink"));
        assertEquals(0, linkManager.getConnectSize());
        // the free place starts a new round, which finds a headset that comes into range later
        new Headset("00:11:22:33:44:01", "BrainLink_Pro").appear();
        assertTrue(events.has("success BrainLink_Pro"));
    }

    @Test
    public void classicLinksLeaveTheQueueAndHandTheirListenerBack() throws Exception {
        Headset classic = new Headset("00:11:22:33:44:05", "BrainLink_Lite_D");
        Headset ble = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        Headset another = new Headset("00:11:22:33:44:06", "BrainLink");
        Frames.Recorder recorder = new Frames.Recorder();
        linkManager.setMultiEEGPowerDataListener(recorder);
        linkManager.setScanCallBack(scanCallBack);
        advertise(ble);
        linkManager.startScan();
        linkManager.connectDevice(new BlueConnectDevice(classic.device, -50, null, 1));
        await(() -> events.has("success BrainLink_Lite_D"));
        linkManager.disconnectDevice(new BlueConnectDevice(classic.device));
        await(() -> events.has("lost BrainLink_Lite_D"));

        // the BLE headset behind the classic one is started and takes the listener handed back
        linkManager.connectDevice(new BlueConnectDevice(ble.device, -60, null, 2));
        idle();
        assertTrue(events.has("success BrainLink_Pro"));
        linkManager.connectDevice(new BlueConnectDevice(another.device, -50, null, 1));
        await(() -> events.has("success BrainLink"));
        another.send(Frames.raw(1));
        ble.send(Frames.raw(2));
        // Gives the second classic link's read thread time to deliver, so the assertion shows its
        // bytes were not passed on rather than merely late.
        Thread.sleep(200);
        idle();
        assertEquals(Arrays.asList(2), recorder.raws);
        assertEquals(Arrays.asList(ble.mac()), recorder.macs);
    }

    @Test
    public void setWhiteListReplacesTheNames() {
        Headset pro = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        Headset mine = new Headset("00:11:22:33:44:02", "My Band");
        advertise(pro, mine);
        // A comma-separated list replaces the built-in names, so BrainLink_Pro is no longer
        // reported.
        linkManager.setWhiteList("My Band,Other");
        linkManager.setScanCallBack(scanCallBack);
        linkManager.startScan();
        assertEquals(Arrays.asList("My Band type 2"), found);
    }

    @Test
    public void initWhiteListAsksTheAllowListServer() throws Exception {
        // Port 0 lets the system pick a free port, read back for the URL below.
        HttpServer server = allowlist.AllowListServer.start(0, "stubs/allowlist/allowlist.properties");
        try {
            linkManager.setAllowListUrl("http://localhost:" + server.getAddress().getPort() + "/equipment/getAllowList");
            linkManager.setAppSoleCode("demo-app");
            linkManager.initWhiteList(whiteListCallBack);
            await(() -> whiteListReplies.size() == 1);
            // The names the server returns become the whitelist, so Mind Link is reported and
            // BrainLink is not.
            assertEquals("ok BrainLink_Pro,BrainLink_Lite_D,Mind Link", whiteListReplies.get(0));

            Headset mindLink = new Headset("00:11:22:33:44:01", "Mind Link");
            Headset old = new Headset("00:11:22:33:44:02", "BrainLink");
            advertise(mindLink, old);
            linkManager.setScanCallBack(scanCallBack);
            linkManager.startScan();
            assertEquals(Arrays.asList("Mind Link type 2"), found);

            linkManager.setAppSoleCode("unknown-app");
            linkManager.initWhiteList(whiteListCallBack);
            await(() -> whiteListReplies.size() == 2);
            // An unknown app code arrives through onError with the code as its first argument.
            assertEquals("1001 unknown appSoleCode", whiteListReplies.get(1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void initWhiteListErrors() throws Exception {
        // no appSoleCode: nothing is sent
        linkManager.setAllowListUrl("http://localhost:9/equipment/getAllowList");
        linkManager.initWhiteList(whiteListCallBack);
        Thread.sleep(100);
        idle();
        assertTrue(whiteListReplies.isEmpty());

        // nobody answers
        linkManager.setAppSoleCode("demo-app");
        linkManager.initWhiteList(whiteListCallBack);
        await(() -> whiteListReplies.size() == 1);
        assertEquals("-3 获取数据失败", whiteListReplies.get(0));
    }

    @Test
    public void onDestroyEndsItAll() {
        // during the BLE scan, with a headset connected
        advertise(new Headset("00:11:22:33:44:01", "BrainLink_Pro"));
        linkManager.startScan();
        idle();
        assertTrue(events.has("success BrainLink_Pro"));
        linkManager.onDestroy();
        assertTrue(events.has("lost BrainLink_Pro"));
        passSeconds(10);
        assertEquals(null, LinkManager.getInstance());

        // during classic discovery
        linkManager = LinkManager.init(RuntimeEnvironment.getApplication());
        linkManager.setMaxConnectSize(2);
        linkManager.startScan();
        passSeconds(6);
        assertTrue(adapter.isDiscovering());
        linkManager.onDestroy();
        passSeconds(10);
        assertFalse(adapter.isDiscovering());
    }
}
