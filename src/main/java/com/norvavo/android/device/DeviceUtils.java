package com.norvavo.android.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device facts used by the conditions.
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The device's ANDROID_ID, which stays the same across launches; null when the system has
     * none.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * True when the running system is at the given API level or above.
     */
    public static boolean supportsApiVersion(int apiVersion) {
        return Build.VERSION.SDK_INT >= apiVersion;
    }
}
