package com.elririo.bluetoothconnect.unity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.elririo.bluetoothconnect.Frames;
import com.elririo.bluetoothconnect.Headset;
import com.elririo.bluetoothconnect.LinkManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The Unity host's part, with a stand-in headset played by Robolectric:
 * mvn -B -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // the Unity player starts the activity, and its object "Brain" calls init
        UnityToAndroidActivity activity = Robolectric.buildActivity(UnityToAndroidActivity.class).setup().get();
        activity.init("Brain");

        // a headset comes into range and sends a brainwave, a raw sample and a gravity reading
        Headset headset = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        headset.appear();
        headset.send(Frames.concat(Frames.brainwave(0, 61, 42), Frames.raw(-300), Frames.gravity(-16, 980, 35)));

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("UnitySendMessage " + item.msg);
        }
        LinkManager.getInstance().onDestroy();
    }
}
