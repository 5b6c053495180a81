/*
 * Runs the Unity bridge under Robolectric. Two Unity objects call init, then two simulated
 * headsets appear and send frames. The messages logged under UnityPlayer.TAG must carry each
 * headset's values to its own object.
 */
package com.elririo.bluetoothconnect.unity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.elririo.bluetoothconnect.Frames;
import com.elririo.bluetoothconnect.Headset;
import com.elririo.bluetoothconnect.LinkManager;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityToAndroidActivityTest {

    @After
    public void tearDown() {
        // Both are singletons that outlive a test; shutting them down keeps connections and scan
        // state from leaking into the next test.
        LinkManager.getInstance().onDestroy();
        com.clj.fastble.BleManager.getInstance().destroy();
    }

    @Test
    public void eachObjectGetsItsHeadsetsValues() throws Exception {
        // Turns on the shadow Bluetooth adapter before the activity is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        UnityToAndroidActivity activity = Robolectric.buildActivity(UnityToAndroidActivity.class).setup().get();
        activity.init("Brain");
        activity.init("Brain2");
        Headset first = new Headset("00:11:22:33:44:01", "BrainLink_Pro");
        Headset second = new Headset("00:11:22:33:44:02", "BrainLink_Lite_D");
        first.appear();
        second.appear();

        first.send(Frames.concat(Frames.brainwave(0, 61, 42), Frames.raw(-300), Frames.gravity(1, 2, 3)));
        second.send(Frames.concat(Frames.brainwave(0, 70, 20), Frames.raw(1)));
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        // Each message has the form Object.Method(value); gravity (1, 2, 3) is expected as X 2 and
        // Y 1, the same axis swap as in Parser3Test.
        assertTrue(messages.toString(), messages.containsAll(List.of("Brain.ReceivePoorSignal(0)", "Brain.ReceiveAttention(61)",
                "Brain.ReceiveMeditation(42)", "Brain.ReceiveDelta(61)", "Brain.receiveRaw(-300)",
                "Brain.ReceiveXValue(2)", "Brain.ReceiveYValue(1)", "Brain.ReceiveZValue(3)",
                "Brain2.ReceiveAttention(70)", "Brain2.ReceiveMeditation(20)")));
        // 61 is the first headset's attention, so no Brain2 message may carry it; containsAll
        // above would not catch values sent to the wrong object.
        assertTrue(messages.stream().noneMatch(message -> message.startsWith("Brain2.") && message.contains("(61)")));
    }
}
