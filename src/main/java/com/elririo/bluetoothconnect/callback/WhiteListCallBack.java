/*
 * Reports how a whitelist operation ended: either success text, or the name of the failing method
 * with error text.
 */
package com.elririo.bluetoothconnect.callback;

public interface WhiteListCallBack {
    public void onSucces(String text);
    public void onError(String method, String text);
}
