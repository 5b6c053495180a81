/*
 * Test double for a headset built on Robolectric's Bluetooth shadows. For BLE, the constructor
 * installs a GATT connection interceptor that refuses with status 133 while refusedConnects is
 * positive and otherwise publishes the service and reports STATE_CONNECTED; send() then delivers
 * bytes as notifications and idles the main looper. For classic, SocketShadow gives every RFCOMM
 * request for the device the same socket, so send() can feed its input and classicCommand() can
 * read what the library wrote. ClosingSocketShadow makes a blocked read fail after close, and
 * Events turns OnConnectListener callbacks into comparable strings.
 */
package com.elririo.bluetoothconnect;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import com.elririo.bluetoothconnect.ble.utils.UUIDUtils;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A headset played through Robolectric's Bluetooth shadows: over BLE it serves the UUIDUtils
 * service and accepts every GATT connection; over classic it owns one RFCOMM socket.
 */
public class Headset {
    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(
            UUIDUtils.CMD_READ_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    public final BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(
            UUIDUtils.CMD_WRITE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    /**
     * Counts GATT connects still to be refused; the interceptor consumes one per attempt.
     */
    private int refusedConnects;

    public Headset(String mac, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Marked bonded so the device also shows up among the adapter's paired devices wherever
        // that is consulted.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        final BluetoothGattService service = new BluetoothGattService(UUIDUtils.CMD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUIDUtils.CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(writeCharacteristic);
        // Runs on each GATT connect to this device and decides whether that attempt succeeds.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            if (refusedConnects > 0) {
                refusedConnects--;
                // A refused attempt reaches the library only as status 133 with
                // STATE_DISCONNECTED, and that gatt gets no services.
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            // The service and notification permission are set before the connected callback, so
            // discovery that follows it already finds them.
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
            // the link comes up; the shadow's own connect() would make disconnect() call back at once
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    public String mac() {
        return device.getAddress();
    }

    /** The headset's advertisement, as the LE scanner reports it. */
    public ScanResult advertisement() {
        // Signal -60, no scan record bytes and a zero timestamp.
        return new ScanResult(device, null, -60, 0);
    }

    /** The headset comes into range of the running LE scans. */
    public void appear() {
        // Delivers to each LE scan callback registered at this moment, then idles so the work the
        // library posts in response runs.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement());
        }
        idle();
    }

    /** The headset answers classic discovery. */
    public void found() {
        // RSSI goes in as a short, the type the ACTION_FOUND extra carries.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        idle();
    }

    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The most recent GATT for the device; throws IndexOutOfBoundsException if none was ever
        // opened.
        return gatts.get(gatts.size() - 1);
    }

    /** Sends bytes over the current link: a notification over BLE, the socket over classic. */
    public void send(byte[] bytes) throws IOException {
        // Any GATT object for the device selects the BLE path; otherwise the bytes go to the
        // classic socket, read on the library's own thread, so this path does not idle and tests
        // await the result instead.
        if (shadowOf(device).getBluetoothGatts().isEmpty()) {
            shadowOf(socket()).getInputStreamFeeder().write(bytes);
            shadowOf(socket()).getInputStreamFeeder().flush();
            return;
        }
        notifyCharacteristic.setValue(bytes);
        // The callback is invoked directly on the test thread; idling afterwards runs whatever the
        // library posted from it.
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), notifyCharacteristic);
        idle();
    }

    /** The last bytes the library wrote to the BLE write characteristic. */
    public String lastBleCommand() {
        // Bytes of the latest write decoded with the default charset; throws if the device has no
        // GATT.
        return new String(shadowOf(gatt()).getLatestWrittenBytes());
    }

    /** The next length bytes the library writes to the classic socket. */
    public String classicCommand(int length) throws Exception {
        final InputStream sink = shadowOf(socket()).getOutputStreamSink();
        // Polls until the requested number of bytes is buffered, so several writes from the
        // library can be read back as one string.
        await(() -> {
            try {
                return sink.available() >= length;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        byte[] bytes = new byte[length];
        sink.read(bytes);
        return new String(bytes);
    }

    public BluetoothSocket socket() {
        // Works only while SocketShadow is installed as BluetoothDevice's shadow, as
        // LinkManagerTest's @Config does; otherwise the cast fails.
        return ((SocketShadow) Shadow.extract(device)).socket();
    }

    /** Makes the next GATT connect fail. */
    public void refuseNextGattConnect() {
        // Each call refuses one more attempt, so two calls make the next two connects fail.
        refusedConnects++;
    }

    /** Makes the classic connect fail. */
    public void refuse() throws IOException {
        // Closes the one socket socket() hands out, so the library later receives this closed
        // instance and its connect on it fails.
        socket().close();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; each round idles the looper so messages
        // posted from other threads are handled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more so a condition that turned true in the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Hands out one RFCOMM socket per device, so that a test can feed it. */
    @Implements(BluetoothDevice.class)
    public static class SocketShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice remoteDevice;
        private BluetoothSocket socket;

        /**
         * Created lazily and kept, so connect attempts and the test itself all see one socket;
         * synchronized because library threads and the test thread call it.
         */
        synchronized BluetoothSocket socket() {
            if (socket == null) {
                socket = Shadow.newInstanceOf(BluetoothSocket.class);
                // Sets the socket's private mDevice field so the socket reports this device as its
                // remote end.
                ReflectionHelpers.setField(socket, "mDevice", remoteDevice);
            }
            return socket;
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return socket();
        }

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return socket();
        }
    }

    /** A socket whose blocked read fails once it is closed, as a real one does. */
    @Implements(BluetoothSocket.class)
    public static class ClosingSocketShadow extends ShadowBluetoothSocket {
        /**
         * volatile because close() is called on a different thread from the one blocked in read.
         */
        private volatile boolean closed;

        @Implementation
        @Override
        protected void close() throws IOException {
            closed = true;
            super.close();
        }

        @Implementation
        @Override
        protected InputStream getInputStream() {
            final InputStream pipe = super.getInputStream();
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    // The single-byte read goes through the bulk read so both share the close
                    // check.
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
                }

                @Override
                public int read(byte[] bytes, int off, int len) throws IOException {
                    // Polls every 5 ms while nothing is buffered and throws once closed; data
                    // already buffered is still returned after a close.
                    while (pipe.available() == 0) {
                        if (closed) {
                            throw new IOException("socket closed");
                        }
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    // Reads no more than is available, so the pipe itself never blocks.
                    return pipe.read(bytes, off, Math.min(len, pipe.available()));
                }
            };
        }
    }

    /** Records the connection events as "event name". */
    public static class Events implements OnConnectListener {
        /**
         * Entries look like "success BrainLink_Pro"; a null device gives "error null".
         */
        public final List<String> events = new ArrayList<>();

        private synchronized void add(String event, BlueConnectDevice device) {
            events.add(event + " " + (device == null ? null : device.getName()));
        }

        /**
         * Exact match on the whole entry, event word and device name together.
         */
        public synchronized boolean has(String event) {
            return events.contains(event);
        }

        @Override
        public void onConnectStart(BlueConnectDevice device) {
            add("start", device);
        }

        @Override
        public void onConnectting(BlueConnectDevice device) {
            add("connecting", device);
        }

        @Override
        public void onConnectFailed(BlueConnectDevice device) {
            add("failed", device);
        }

        @Override
        public void onConnectSuccess(BlueConnectDevice device) {
            add("success", device);
        }

        @Override
        public void onError(Exception e) {
            // The exception itself is dropped; only the fact of an error is recorded.
            add("error", null);
        }

        @Override
        public void onConnectionLost(BlueConnectDevice device) {
            add("lost", device);
        }
    }
}
