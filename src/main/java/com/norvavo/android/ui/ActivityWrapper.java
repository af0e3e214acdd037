package com.norvavo.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norvavo.android.log.LibLog;

/**
 * Finds which activity the host application declares for a report screen: the SDK's own class or
 * a subclass of it named in the manifest. When the manifest names neither, the SDK's class is
 * returned, and starting it fails with the wrong-manifest message.
 */
public class ActivityWrapper {
    private static final String TAG = ActivityWrapper.class.getSimpleName();

    private ActivityWrapper() {
    }

    public static Class<? extends Activity> getProblemActivityClass(Context context) {
        return findDeclaredActivity(context, ProblemActivity.class);
    }

    public static Class<? extends Activity> getFeedbackActivityClass(Context context) {
        return findDeclaredActivity(context, FeedbackActivity.class);
    }

    /**
     * The first manifest activity that is the base class or extends it.
     */
    static Class<? extends Activity> findDeclaredActivity(Context context, Class<? extends Activity> base) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities != null) {
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    Class<? extends Activity> declared = loadActivityClass(context, activityInfo.name);
                    if (declared != null && base.isAssignableFrom(declared)) {
                        return declared;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LibLog.e(TAG, "Cannot read the activities of " + context.getPackageName());
        }
        return base;
    }

    static Class<? extends Activity> loadActivityClass(Context context, String name) {
        try {
            // Not initialised: only the class hierarchy is read.
            return Class.forName(name, false, context.getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            LibLog.w(TAG, "Declared activity " + name + " is missing");
        } catch (ClassCastException e) {
            LibLog.w(TAG, "Declared activity " + name + " is not an activity");
        } catch (LinkageError e) {
            LibLog.w(TAG, "Declared activity " + name + " cannot be loaded: " + e);
        }
        return null;
    }
}
