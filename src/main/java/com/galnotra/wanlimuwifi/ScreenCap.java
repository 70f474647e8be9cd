/*
 * Loads the screencapservice native library when the class initializes; calling the empty Load()
 * triggers that.
 */
package com.galnotra.wanlimuwifi;

import android.util.Log;

public class ScreenCap {
    public static native int ScreenCapture(String str);

    public static void Load() {
    }

    static {
        System.loadLibrary("screencapservice");
        Log.e("iMVR", "libscreencapservice.so");
    }
}
