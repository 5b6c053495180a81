/*
 * Checks BluetoothUtil's adapter switches and its location permission request against Robolectric
 * shadows. openBluetooth and closeBluetooth must turn the default adapter on and off. applyLimits
 * must request coarse and fine location in that order when coarse location is missing, and request
 * nothing once it has been granted.
 */
package com.elririo.bluetoothconnect.ble.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilTest {

    @Test
    public void opensAndClosesTheAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothUtil.openBluetooth(RuntimeEnvironment.getApplication());
        assertTrue(adapter.isEnabled());
        BluetoothUtil.closeBluetooth(RuntimeEnvironment.getApplication());
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void asksForLocationOnlyWhenItIsMissing() {
        // setup() takes the activity through its lifecycle so it can request permissions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothUtil.applyLimits(activity);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        // Granting only coarse location is enough for applyLimits to make no request at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothUtil.applyLimits(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
