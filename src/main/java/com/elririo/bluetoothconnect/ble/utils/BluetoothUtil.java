/*
 * Static helpers for the default Bluetooth adapter and for the location permission that BLE
 * scanning needs: openBluetooth and closeBluetooth act only when the adapter's state differs from
 * the one wanted, and applyLimits asks for coarse and fine location when coarse is not yet
 * granted.
 */
package com.elririo.bluetoothconnect.ble.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * bluetooth open close get adapter
 */
public class BluetoothUtil {

    /**
     * Turn on the bluetooth
     */
    public static void openBluetooth(Context activity) {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, and the method then does nothing.
        BluetoothAdapter blueToothAdapter = manager.getAdapter();
        if (blueToothAdapter != null) {
            if (!blueToothAdapter.isEnabled()) {
                // enable only starts the switch; the adapter may still be off when this method
                // returns.
                blueToothAdapter.enable();
            }
        }
    }

    /**
     * Turn off the bluetooth
     */
    public static void closeBluetooth(Context activity) {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter blueToothAdapter = manager.getAdapter();
        if (blueToothAdapter != null) {
            if (blueToothAdapter.isEnabled()) {
                blueToothAdapter.disable();
            }
        }
    }

    /**
     * Locate special application permission
     */
    public static void applyLimits(Context mActivity) {
        // runtime permissions exist from API 23 on
        boolean isAndroidQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (isAndroidQ) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // The cast needs an Activity. The answer comes to that Activity's
                // onRequestPermissionsResult with request code 0, and both permissions are
                // requested though only coarse is checked.
                ActivityCompat.requestPermissions((Activity) mActivity, new String[]
                        {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0x0000);
            }
            // Logged whenever runtime permissions apply, whether or not a request was made.
            LogUtil.i("####", "=======\u9700\u8981\u7533\u8bf7\u4f4d\u7f6e\u6743\u9650=======");
        } else {
            LogUtil.i("####", "=======\u4e0d\u9700\u8981\u7533\u8bf7\u4f4d\u7f6e\u6743\u9650=======");
        }
    }
}
