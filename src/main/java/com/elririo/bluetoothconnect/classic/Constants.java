package com.elririo.bluetoothconnect.classic;

public interface Constants {
    /**
     * UUID that the classic managers pass when they open their insecure RFCOMM socket.
     */
    final public static String STR_UUID = "00001101-0000-1000-8000-00805F9B34FB";  // default uuid

    final int STATUS_OK = 1;
    final int STATUS_ERROR = -1;
}
