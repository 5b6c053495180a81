/*
 * Part of the replacement for the FastBle library (com.clj.fastble), which no registry here
 * serves: written from the calls this project makes, working through android.bluetooth.
 */
package com.clj.fastble.exception;

public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }
}
