/*
 * Single-method callback that receives an Exception reported by its caller.
 */
package com.elririo.bluetoothconnect.classic.listener;

public interface IErrorListener {
    void onError(Exception e);
}
