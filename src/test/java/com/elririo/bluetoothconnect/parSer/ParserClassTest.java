/*
 * Feeds ParserClass and ParserClass2 the same stream: a brainwave packet and a raw sample, each
 * with a broken checksum, followed by good ones. Only the good pair may be decoded. ParserClass
 * takes the MAC in its constructor, while ParserClass2 gets it through setMac and also reports
 * fake connections.
 */
package com.elririo.bluetoothconnect.parSer;

import static com.elririo.bluetoothconnect.Frames.brainwavePayload;
import static com.elririo.bluetoothconnect.Frames.concat;
import static com.elririo.bluetoothconnect.Frames.packet;
import static com.elririo.bluetoothconnect.Frames.raw;
import static org.junit.Assert.assertEquals;

import com.elririo.bluetoothconnect.Frames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParserClassTest {
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * Adds one to the last byte in place and returns the same array, which spoils its checksum.
     */
    private static byte[] badChecksum(byte[] packet) {
        packet[packet.length - 1]++;
        return packet;
    }

    @Test
    public void parserClassDecodesBrainwaveAndRaw() {
        Frames.Recorder recorder = new Frames.Recorder();
        ParserClass parser = new ParserClass(recorder, MAC);
        parser.parseBytes(concat(badChecksum(packet(brainwavePayload(0, 10, 11))), badChecksum(raw(1)),
                packet(brainwavePayload(30, 61, 42)), raw(-2)));

        assertEquals(1, recorder.waves.size());
        assertEquals(30, recorder.waves.get(0).signal);
        assertEquals(61, recorder.waves.get(0).att);
        assertEquals(42, recorder.waves.get(0).med);
        // ParserClass is checked on highAlpha, 0x30000 + 61, while ParserClass2 below is checked
        // on middleGamma, 0x70000 + 61.
        assertEquals(0x30000 + 61, recorder.waves.get(0).highAlpha);
        assertEquals(Arrays.asList(-2), recorder.raws);
        assertEquals(Arrays.asList(MAC, MAC), recorder.macs);
    }

    @Test
    public void parserClass2DecodesBrainwaveAndRawAndDropsFakeConnection() {
        Frames.Recorder recorder = new Frames.Recorder();
        List<String> dropped = new ArrayList<>();
        ParserClass2 parser = new ParserClass2(recorder, dropped::add);
        // setMac comes before any parsing, since the macs assert below expects this address on
        // both decoded items.
        parser.setMac(MAC);
        parser.parseBytes(concat(badChecksum(packet(brainwavePayload(0, 10, 11))), badChecksum(raw(1)),
                packet(brainwavePayload(30, 61, 42)), raw(-2)));

        assertEquals(1, recorder.waves.size());
        assertEquals(61, recorder.waves.get(0).att);
        assertEquals(0x70000 + 61, recorder.waves.get(0).middleGamma);
        assertEquals(Arrays.asList(-2), recorder.raws);
        assertEquals(Arrays.asList(MAC, MAC), recorder.macs);

        // Ten identical good-signal packets alone, with no raw sample after them, are expected to
        // give one drop report here.
        for (int i = 0; i < 10; i++) {
            parser.parseBytes(packet(brainwavePayload(0, 50, 50)));
        }
        assertEquals(Arrays.asList(MAC), dropped);
    }
}
