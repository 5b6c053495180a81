/*
 * Stand-in for Unity's engine view, which is not rebuilt here: a plain view, and
 * UnitySendMessage logs each message under the tag "Unity" as object.method(message), so a run
 * can read what Unity would receive.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String objectName, String methodName, String message) {
        Log.i(TAG, objectName + "." + methodName + "(" + message + ")");
    }
}
