/*
 * Stand-in for androidx.core's ActivityCompat (the AAR can't go on a Maven class path): the one
 * call the library makes, handed on to the platform.
 */
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
