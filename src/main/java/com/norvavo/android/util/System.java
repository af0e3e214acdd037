package com.norvavo.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.model.Version;

/**
 * Facts about the host application, read from the package manager.
 */
public class System {
    private static final String TAG = System.class.getSimpleName();

    private System() {
    }

    /**
     * The application's versionName and versionCode. A package the manager does not know gives
     * an empty name and 0.
     */
    public static Version getApplicationVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String name = packageInfo.versionName == null ? "" : packageInfo.versionName;
            return new Version(name, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            LibLog.w(TAG, "Package " + context.getPackageName() + " not found");
            return new Version("", 0);
        }
    }

    /**
     * The label of the given package, or the package name itself when the package is unknown.
     */
    public static String getApplicationName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            CharSequence label = packageManager.getApplicationLabel(applicationInfo);
            return label == null ? packageName : label.toString();
        } catch (PackageManager.NameNotFoundException e) {
            LibLog.w(TAG, "Package " + packageName + " not found");
            return packageName;
        }
    }

    /**
     * The resource id of the application's icon, 0 when it has none.
     */
    public static int getApplicationIconId(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * Unregisters the receiver; one that is not registered is ignored.
     */
    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LibLog.v(TAG, "Receiver " + receiver + " was not registered");
        }
    }
}
