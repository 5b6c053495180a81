/*
 * Part of the replacement for the FastBle library (com.clj.fastble), which no registry here
 * serves: written from the calls this project makes, working through android.bluetooth.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
