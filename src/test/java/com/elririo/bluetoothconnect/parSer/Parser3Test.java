/*
 * Drives a Parser3 with byte streams from the Frames helpers or built by hand, and checks what
 * lands in the recorder and in the dropped list. JUnit makes a new instance for each test method,
 * so every test starts with an empty recorder, an empty dropped list and a fresh parser bound to
 * MAC. The tests cover back-to-back frames of each kind, the optional block after a brainwave
 * payload, frames whose last byte is off by one, the CRC variant and the ten-packet disconnect
 * rule.
 */
package com.elririo.bluetoothconnect.parSer;

import static com.elririo.bluetoothconnect.Frames.brainwave;
import static com.elririo.bluetoothconnect.Frames.brainwavePayload;
import static com.elririo.bluetoothconnect.Frames.concat;
import static com.elririo.bluetoothconnect.Frames.gravity;
import static com.elririo.bluetoothconnect.Frames.packet;
import static com.elririo.bluetoothconnect.Frames.raw;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elririo.bluetoothconnect.Frames;
import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.utill.CRC16Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Parser3Test {
    private static final String MAC = "00:11:22:33:44:55";

    private final Frames.Recorder recorder = new Frames.Recorder();
    private final List<String> dropped = new ArrayList<>();
    /**
     * dropped::add receives the MAC each time the parser reports a disconnect, which the last test
     * reads.
     */
    private final Parser3 parser = new Parser3(recorder, dropped::add, MAC);

    @Test
    public void decodesBrainwaveRawGravityAndRr() {
        // An RR frame built by hand: indices 11 to 13 start as zero, and index 11 is then filled
        // with the checksum computed below.
        byte[] rr = {(byte) 0xAA, (byte) 0xBB, 11, 0x03, 0x20, 0x03, 0x10, 0x00, 0x05, 0x02, (byte) 0xF0, 0, 0, 0};
        // The checksum adds the byte at index 2 to bytes 3 through 10 and keeps the low eight
        // bits: 11 + 301 = 312, stored as 312 & 0xFF = 56.
        int sum = 11;
        for (int i = 3; i < 11; i++) {
            sum += rr[i] & 0xFF;
        }
        rr[11] = (byte) sum;
        // frames back to back
        parser.parseBytes(concat(brainwave(0, 61, 42), raw(-300), gravity(100, -200, 300), rr,
                brainwave(0, 1, 2), brainwave(0, 3, 4), raw(1)));

        assertEquals(3, recorder.waves.size());
        BrainWave wave = recorder.waves.get(0);
        assertEquals(0, wave.signal);
        assertEquals(61, wave.att);
        assertEquals(42, wave.med);
        assertEquals(61, wave.delta);
        assertEquals(0x70000 + 61, wave.middleGamma);
        assertEquals(Arrays.asList(-300, 1), recorder.raws);
        // Parser3 takes the first axis as Y and the second as X
        assertEquals(-200, recorder.gravities.get(0).X);
        assertEquals(100, recorder.gravities.get(0).Y);
        assertEquals(300, recorder.gravities.get(0).Z);
        // a zero byte marks a missing interval
        assertEquals(Arrays.asList(0x0320, 0x0310, 0x02F0), recorder.rrs.get(0));
        // Seven entries, one per decoded item: three waves, two raw samples, one gravity reading
        // and one RR list.
        assertEquals(Arrays.asList(MAC, MAC, MAC, MAC, MAC, MAC, MAC), recorder.macs);
    }

    @Test
    public void decodesExtensionAndVersionBlock() {
        byte[] extension = {0x06, 12, 0x07, 88,
                0x08, 0x14, 9, 0x23, 36, 5, 72, 0x55, 0x00, 0x04};
        parser.parseBytes(concat(packet(brainwavePayload(0, 50, 60)), extension, new byte[]{0x00}));

        BrainWave wave = recorder.waves.get(0);
        // the block's last byte is not read again as a field code
        assertEquals(50, wave.att);
        assertEquals(12, wave.ap);
        assertEquals(88, wave.batteryCapacity);
        assertEquals(9, wave.grind);
        assertEquals(1.423, wave.hardwareversion, 1e-9);
        assertEquals(36.5f, wave.temperature, 1e-6);
        assertEquals(72, wave.heartRate);

        // without the 0x55 mark the heart rate is not valid, and 255 means none
        extension[11] = 0x00;
        parser.parseBytes(concat(packet(brainwavePayload(0, 50, 60)), extension, new byte[]{0x00}));
        // The mark is still cleared here, so 255 at index 10 gives -1 even without it.
        extension[10] = (byte) 255;
        parser.parseBytes(concat(packet(brainwavePayload(0, 50, 60)), extension, new byte[]{0x00}));
        assertEquals(0, recorder.waves.get(1).heartRate);
        assertEquals(-1, recorder.waves.get(2).heartRate);

        // 32+4 bytes without the 0x08 block, then a frame right behind
        parser.parseBytes(concat(packet(brainwavePayload(0, 50, 60)), Arrays.copyOf(extension, 4), raw(5)));
        assertEquals(4, recorder.waves.size());
        assertEquals(Arrays.asList(5), recorder.raws);
    }

    @Test
    public void dropsPacketsWithBadChecksumOrCrc() {
        // Adding one to the last byte of each frame spoils its checksum or CRC; the good raw(7)
        // after them checks that the parser still finds the next frame.
        byte[] badWave = brainwave(0, 61, 42);
        badWave[badWave.length - 1]++;
        byte[] badGravity = gravity(1, 2, 3);
        badGravity[badGravity.length - 1]++;
        byte[] badRaw = raw(5);
        badRaw[badRaw.length - 1]++;
        parser.parseBytes(concat(badWave, badGravity, badRaw, raw(7)));

        assertTrue(recorder.waves.isEmpty());
        assertTrue(recorder.gravities.isEmpty());
        assertEquals(Arrays.asList(7), recorder.raws);
    }

    @Test
    public void crcIsXmodem() {
        // CRC-16/XMODEM of the ASCII digits 1 to 9 has the well-known check value 0x31C3, returned
        // here as the high byte, then the low byte.
        assertArrayEquals(new int[]{0x31, 0xC3}, CRC16Util.Crc16Calc1021("123456789".getBytes(), 9));
    }

    @Test
    public void tenRepeatingGoodSignalPacketsDisconnect() {
        // Nine identical good-signal packets, then a raw sample that does not break the run, so no
        // drop is reported yet.
        for (int i = 0; i < 9; i++) {
            parser.parseBytes(brainwave(0, 50, 50));
        }
        parser.parseBytes(raw(1));
        assertTrue(dropped.isEmpty());
        parser.parseBytes(concat(brainwave(0, 50, 50), raw(1)));
        assertEquals(Arrays.asList(MAC), dropped);

        // a poor signal breaks the run
        for (int i = 0; i < 9; i++) {
            parser.parseBytes(brainwave(0, 50, 50));
        }
        // A signal of 200 resets the count, so the single good packet after it leaves dropped at
        // one entry.
        parser.parseBytes(brainwave(200, 50, 50));
        parser.parseBytes(concat(brainwave(0, 50, 50), raw(1)));
        assertEquals(1, dropped.size());
    }
}
