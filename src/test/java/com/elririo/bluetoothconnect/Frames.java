/*
 * Test helper that assembles headset frames byte by byte. Most payloads are wrapped as AA AA, one
 * length byte, the payload and a one-byte inverted-sum checksum; gravity frames instead use a
 * fixed length of 7 and end with a two-byte CRC-16. concat joins several frames into one byte
 * stream, so a test can deliver them in a single send. Recorder implements EEGPowerDataListener
 * and keeps each callback's mac and value in lists, with every method synchronized.
 */
package com.elririo.bluetoothconnect;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.utill.CRC16Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the headset's frames byte by byte, and records what a data listener receives.
 */
public class Frames {

    /** 32-byte brainwave payload: signal, the eight bands (band i = 0x010000 * i + att), att, med. */
    public static byte[] brainwavePayload(int signal, int att, int med) {
        // Layout: 02 signal, then 83 18 followed by 24 bytes (eight 3-byte bands), then 04 att,
        // then 05 med, giving 2 + 2 + 24 + 2 + 2 = 32 bytes; with att = 61, band 3 is 03 00 3D.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.write(signal);
        out.write(0x83);
        out.write(0x18);
        for (int i = 0; i < 8; i++) {
            out.write(i);
            out.write(0x00);
            out.write(att);
        }
        out.write(0x04);
        out.write(att);
        out.write(0x05);
        out.write(med);
        return out.toByteArray();
    }

    /** AA AA len payload checksum */
    public static byte[] packet(byte[] payload) {
        // The length byte is payload.length truncated to a byte; the 32-byte brainwave payload
        // yields AA AA 20 then the payload and checksum.
        return concat(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) payload.length}, payload,
                new byte[]{(byte) checksum(payload)});
    }

    /**
     * Sums the payload as unsigned bytes and keeps the low byte inverted; for raw(-300) the
     * payload 80 02 FE D4 sums to 0x254, giving 0xAB.
     */
    public static int checksum(byte[] payload) {
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xFF;
        }
        return ~sum & 0xFF;
    }

    /** A brainwave packet; the next byte ends it when no extension follows. */
    public static byte[] brainwave(int signal, int att, int med) {
        return packet(brainwavePayload(signal, att, med));
    }

    public static byte[] raw(int value) {
        // 0x80 0x02 precedes the value split into high and low byte, so -300 becomes FE D4; only
        // the low 16 bits of value are kept.
        return packet(new byte[]{(byte) 0x80, 0x02, (byte) (value >> 8), (byte) value});
    }

    /** 7-byte gravity packet with its CRC16: code 0x03, then three big-endian shorts. */
    public static byte[] gravity(int first, int second, int third) {
        // Each value becomes two bytes, high first, so -16 gives FF F0 and 980 gives 03 D4.
        byte[] payload = {0x03, (byte) (first >> 8), (byte) first, (byte) (second >> 8), (byte) second,
                (byte) (third >> 8), (byte) third};
        int[] crc = CRC16Util.Crc16Calc1021(payload, payload.length);
        // The length 0x07 is written literally to match the seven-byte payload, and the CRC
        // follows high byte first with no checksum byte.
        return concat(new byte[]{(byte) 0xAA, (byte) 0xAA, 0x07}, payload, new byte[]{(byte) crc[0], (byte) crc[1]});
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Records every callback with the mac it carried. */
    public static class Recorder implements EEGPowerDataListener {
        /**
         * Shared by all four callbacks, so it holds every mac in arrival order, one entry per
         * callback of any kind.
         */
        public final List<String> macs = new ArrayList<>();
        public final List<BrainWave> waves = new ArrayList<>();
        public final List<Integer> raws = new ArrayList<>();
        public final List<Gravity> gravities = new ArrayList<>();
        public final List<ArrayList<Integer>> rrs = new ArrayList<>();
        public final List<Integer> oxygens = new ArrayList<>();

        @Override
        public synchronized void onBrainWavedata(String mac, BrainWave brainWave) {
            macs.add(mac);
            waves.add(brainWave);
        }

        @Override
        public synchronized void onRawData(String mac, int rawData) {
            macs.add(mac);
            raws.add(rawData);
        }

        @Override
        public synchronized void onGravity(String mac, Gravity gravity) {
            macs.add(mac);
            gravities.add(gravity);
        }

        @Override
        public synchronized void onRR(String mac, ArrayList<Integer> list, int psv) {
            macs.add(mac);
            rrs.add(list);
            // The psv argument of onRR is kept in oxygens, index-aligned with rrs.
            oxygens.add(psv);
        }
    }
}
