/*
 * Activity whose entire content view is a UnityPlayer built in onCreate; subclasses reach the
 * player through the protected mUnityPlayer field.
 */
package com.elririo.bluetoothconnect.unity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The Activity that hosts the Unity player's view.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
