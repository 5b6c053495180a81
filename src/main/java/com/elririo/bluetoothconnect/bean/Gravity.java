/*
 * Carries three integer axis values X, Y and Z as a Parcelable. writeToParcel and the Parcel
 * constructor write and read them in the same X, Y, Z order, and CREATOR rebuilds instances from a
 * Parcel.
 */
package com.elririo.bluetoothconnect.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Gravity implements Parcelable {

    public int X;
    public int Y;
    public int Z;


    public Gravity() {

    }

    protected Gravity(Parcel in) {
        X = in.readInt();
        Y = in.readInt();
        Z = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(X);
        dest.writeInt(Y);
        dest.writeInt(Z);
    }

    @Override
    public int describeContents() {
        // Zero means the content holds no file descriptors.
        return 0;
    }

    public static final Creator<Gravity> CREATOR = new Creator<Gravity>() {
        @Override
        public Gravity createFromParcel(Parcel in) {
            return new Gravity(in);
        }

        @Override
        public Gravity[] newArray(int size) {
            return new Gravity[size];
        }
    };
}
