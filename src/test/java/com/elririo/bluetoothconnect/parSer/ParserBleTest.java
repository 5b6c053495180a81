/*
 * Checks the two BLE parsers. ParserBle gets chunks in which every frame follows the four-byte
 * SEPARATOR, and the test traces which frames are emitted on each call as chunks end mid-frame or
 * on a separator. ParserBle2 reads the same packet, raw and gravity frames as the other parsers,
 * skips packets it cannot size, and reports fake connections to its dropped list.
 */
package com.elririo.bluetoothconnect.parSer;

import static com.elririo.bluetoothconnect.Frames.brainwavePayload;
import static com.elririo.bluetoothconnect.Frames.concat;
import static com.elririo.bluetoothconnect.Frames.gravity;
import static com.elririo.bluetoothconnect.Frames.packet;
import static com.elririo.bluetoothconnect.Frames.raw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elririo.bluetoothconnect.Frames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParserBleTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final byte[] SEPARATOR = {0x23, 0x23, (byte) 0xAA, (byte) 0xAA};

    @Test
    public void parserBleSplitsHexFramesAcrossCalls() {
        Frames.Recorder recorder = new Frames.Recorder();
        ParserBle parser = new ParserBle(recorder, MAC);
        byte[] wave = new byte[38];
        wave[0] = 0x20;
        wave[1] = 0x02;
        wave[2] = 25;                   // signal
        wave[7] = 0x01;                 // delta, low byte
        wave[30] = 61;                  // attention
        wave[32] = 42;                  // meditation
        wave[35] = 7;                   // ap
        wave[37] = 90;                  // battery
        // Three frames in one call: a raw sample whose value bytes 0xFF 0x38 read as the signed
        // 16-bit -200, the 38-byte brainwave and a gravity frame.
        parser.parseBytes(concat(SEPARATOR, new byte[]{0x04, (byte) 0x80, 0x02, (byte) 0xFF, 0x38, 0x00},
                SEPARATOR, wave, SEPARATOR, new byte[]{0x08, 0x60, 0x06, 0x00, 0x0A, (byte) 0xFF, (byte) 0xF6, 0x01, 0x00}));
        assertEquals(Arrays.asList(-200), recorder.raws);
        assertEquals(1, recorder.waves.size());
        // the last frame waits for the next one to begin
        assertTrue(recorder.gravities.isEmpty());

        // The separator here releases the held gravity frame; the two bytes after it stay pending
        // and, as the raws list at the end shows, never yield a sample.
        parser.parseBytes(concat(SEPARATOR, new byte[]{0x04, (byte) 0x80}));
        assertEquals(25, recorder.waves.get(0).signal);
        assertEquals(1, recorder.waves.get(0).delta);
        assertEquals(61, recorder.waves.get(0).att);
        assertEquals(42, recorder.waves.get(0).med);
        assertEquals(7, recorder.waves.get(0).ap);
        assertEquals(90, recorder.waves.get(0).batteryCapacity);
        // The gravity pairs 0x00 0x0A, 0xFF 0xF6 and 0x01 0x00 give 10, -10 and 256, and unlike in
        // Parser3 the first axis stays X.
        assertEquals(10, recorder.gravities.get(0).X);
        assertEquals(-10, recorder.gravities.get(0).Y);
        assertEquals(256, recorder.gravities.get(0).Z);
        assertEquals(Arrays.asList(MAC, MAC, MAC), recorder.macs);

        // a chunk that ends with the separator keeps no frame back
        parser.parseBytes(concat(SEPARATOR, bleRaw(100), SEPARATOR));
        // This chunk starts without a separator, yet bleRaw(200) counts as a whole frame because
        // the previous chunk ended with one; bleRaw(300) is held until the lone separator in the
        // next call.
        parser.parseBytes(concat(bleRaw(200), SEPARATOR, bleRaw(300)));
        parser.parseBytes(SEPARATOR);
        assertEquals(Arrays.asList(-200, 100, 200, 300), recorder.raws);
    }

    /**
     * Builds a raw frame in the layout of the first one above, with the value as two big-endian
     * bytes: 300 becomes 0x01 0x2C.
     */
    private static byte[] bleRaw(int value) {
        return new byte[]{0x04, (byte) 0x80, 0x02, (byte) (value >> 8), (byte) value, 0x00};
    }

    @Test
    public void parserBle2DecodesExtendedBrainwaveRawAndGravity() {
        Frames.Recorder recorder = new Frames.Recorder();
        List<String> dropped = new ArrayList<>();
        ParserBle2 parser = new ParserBle2(recorder, dropped::add, MAC);
        byte[] extension = {0x06, 12, 0x07, 88};
        byte[] badGravity = gravity(1, 2, 3);
        badGravity[badGravity.length - 1]++;
        // an unknown length is skipped; the frames follow back to back
        parser.parseBytes(concat(packet(new byte[5]), raw(11), packet(brainwavePayload(30, 61, 42)), extension,
                raw(-300), badGravity, gravity(100, -200, 300)));

        assertEquals(61, recorder.waves.get(0).att);
        assertEquals(42, recorder.waves.get(0).med);
        assertEquals(12, recorder.waves.get(0).ap);
        assertEquals(88, recorder.waves.get(0).batteryCapacity);
        assertEquals(0x70000 + 61, recorder.waves.get(0).middleGamma);
        // raw(11) right after the five-byte packet is still decoded, and of the two gravity frames
        // only the unbroken one counts.
        assertEquals(Arrays.asList(11, -300), recorder.raws);
        assertEquals(1, recorder.gravities.size());
        // ParserBle2 keeps the axes in order, so 100 is X, where Parser3 swaps the first two.
        assertEquals(100, recorder.gravities.get(0).X);
        assertEquals(-200, recorder.gravities.get(0).Y);
        assertEquals(300, recorder.gravities.get(0).Z);
        // Four items, four entries: two raw samples, one wave and one gravity reading.
        assertEquals(Arrays.asList(MAC, MAC, MAC, MAC), recorder.macs);

        // Ten identical good-signal waves with their extension; the drop is checked after the raw
        // sample that follows.
        for (int i = 0; i < 10; i++) {
            parser.parseBytes(concat(packet(brainwavePayload(0, 50, 50)), extension));
        }
        parser.parseBytes(raw(1));
        assertEquals(Arrays.asList(MAC), dropped);
    }
}
