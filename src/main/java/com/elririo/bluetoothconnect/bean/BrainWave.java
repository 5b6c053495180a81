/*
 * Holds one snapshot of sensor readings as public mutable fields: signal quality, attention and
 * meditation scores, band powers, respiration rate, battery, hardware version, chip temperature,
 * heart rate and a list of HRV values. It implements Parcelable so a snapshot can move between
 * Android components: writeToParcel flattens the fields, and CREATOR rebuilds an object through
 * the Parcel constructor, both in one fixed field order.
 */
package com.elririo.bluetoothconnect.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BrainWave implements Parcelable {

    public int signal;//信号质量
    public int att;//专注度
    public int med;//冥想度
    public int delta;//频段强度
    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    public int middleGamma;
    public int ap;//呼吸率

    public int batteryCapacity;//电池容量
    /**
     * Boxed, so it starts at 0.0; writeToParcel unboxes it for writeDouble, which throws
     * NullPointerException if the field has been set to null.
     */
    public Double hardwareversion = 0.0;//硬件版本

    public float temperature;//芯片温度

    public int grind;//研磨值
    public int heartRate;//心率


    /**
     * Created up front because the Parcel constructor fills it with readList, which adds the read
     * items to the list it is given.
     */
    public ArrayList<Integer> hrv = new ArrayList<Integer>();//心率变异性 HRV

    public BrainWave() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and reordering either side
     * shifts every later value.
     */
    protected BrainWave(Parcel in) {
        signal = in.readInt();
        att = in.readInt();
        med = in.readInt();
        delta = in.readInt();
        theta = in.readInt();
        lowAlpha = in.readInt();
        highAlpha = in.readInt();
        lowBeta = in.readInt();
        highBeta = in.readInt();
        lowGamma = in.readInt();
        middleGamma = in.readInt();
        ap = in.readInt();
        batteryCapacity = in.readInt();
        hardwareversion = in.readDouble();
        grind = in.readInt();
        temperature = in.readFloat();
        heartRate = in.readInt();
        in.readList(hrv, Integer.class.getClassLoader());
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(signal);
        dest.writeInt(att);
        dest.writeInt(med);
        dest.writeInt(delta);
        dest.writeInt(theta);
        dest.writeInt(lowAlpha);
        dest.writeInt(highAlpha);
        dest.writeInt(lowBeta);
        dest.writeInt(highBeta);
        dest.writeInt(lowGamma);
        dest.writeInt(middleGamma);
        dest.writeInt(ap);
        dest.writeInt(batteryCapacity);
        dest.writeDouble(hardwareversion);
        dest.writeInt(grind);
        dest.writeFloat(temperature);
        dest.writeInt(heartRate);
        // writeList records the element count before the values, so an empty list reads back as
        // empty.
        dest.writeList(hrv);
    }

    /**
     * Android finds this static field by its name CREATOR when unparceling, and newArray supplies
     * typed arrays.
     */
    public static final Creator<BrainWave> CREATOR = new Creator<BrainWave>() {
        @Override
        public BrainWave createFromParcel(Parcel in) {
            return new BrainWave(in);
        }

        @Override
        public BrainWave[] newArray(int size) {
            return new BrainWave[size];
        }
    };

    @Override
    public String toString() {
        // Prints the fields from signal through grind only; temperature, heartRate and hrv are
        // left out.
        return "BrainWave{" +
                "signal=" + signal +
                ", att=" + att +
                ", med=" + med +
                ", delta=" + delta +
                ", theta=" + theta +
                ", lowAlpha=" + lowAlpha +
                ", highAlpha=" + highAlpha +
                ", lowBeta=" + lowBeta +
                ", highBeta=" + highBeta +
                ", lowGamma=" + lowGamma +
                ", middleGamma=" + middleGamma +
                ", ap=" + ap +
                ", batteryCapacity=" + batteryCapacity +
                ", hardwareversion=" + hardwareversion +
                ", grind=" + grind +
                '}';
    }
}
