/*
 * Round-trips a BrainWave with every field set, a Gravity, and a default BrainWave through one
 * Parcel, then compares each copy with its source. All three objects are written one after another
 * into the same Parcel and read back through their CREATOR objects in the same order. Each
 * createFromParcel call reads on from the shared data position, so the reads must follow the write
 * order. Robolectric supplies the Parcel that the test runs against.
 */
package com.elririo.bluetoothconnect.bean;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    @Test
    public void brainWaveAndGravitySurviveAParcel() {
        BrainWave wave = new BrainWave();
        wave.signal = 1;
        wave.att = 2;
        wave.med = 3;
        wave.delta = 4;
        wave.theta = 5;
        wave.lowAlpha = 6;
        wave.highAlpha = 7;
        wave.lowBeta = 8;
        wave.highBeta = 9;
        wave.lowGamma = 10;
        wave.middleGamma = 11;
        wave.ap = 12;
        wave.batteryCapacity = 13;
        // Distinct values in every field mean that two fields swapped in the write or read order
        // show up as a mismatch in the toString comparison.
        wave.hardwareversion = 1.423;
        wave.grind = 14;
        wave.temperature = 36.5f;
        wave.heartRate = 72;
        wave.hrv.add(800);
        wave.hrv.add(784);
        Gravity gravity = new Gravity();
        gravity.X = -1;
        gravity.Y = 2;
        gravity.Z = -3;

        Parcel parcel = Parcel.obtain();
        wave.writeToParcel(parcel, 0);
        gravity.writeToParcel(parcel, 0);
        // one that no 0x08 block has filled
        new BrainWave().writeToParcel(parcel, 0);
        // The Parcel's position is at the end after the writes, so it is rewound to 0 before
        // reading; without this the first read would start past the written data.
        parcel.setDataPosition(0);
        BrainWave waveCopy = BrainWave.CREATOR.createFromParcel(parcel);
        Gravity gravityCopy = Gravity.CREATOR.createFromParcel(parcel);
        BrainWave blankCopy = BrainWave.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The toString comparison covers many fields at once, and the explicit checks below
        // compare temperature, heart rate and the hrv list directly.
        assertEquals(wave.toString(), waveCopy.toString());
        assertEquals(36.5f, waveCopy.temperature, 0);
        assertEquals(72, waveCopy.heartRate);
        assertEquals(wave.hrv, waveCopy.hrv);
        // The blank copy, read last, must match a fresh BrainWave, so nothing from the filled wave
        // carries over into it.
        assertEquals(new BrainWave().toString(), blankCopy.toString());
        assertEquals(-1, gravityCopy.X);
        assertEquals(2, gravityCopy.Y);
        assertEquals(-3, gravityCopy.Z);
    }
}
