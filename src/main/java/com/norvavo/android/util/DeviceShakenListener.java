/*
 * Reacts to a shake by opening the report dialog, but first checks through the activity manager
 * that this application's process is the foreground one; otherwise the shake is only logged.
 */
package com.norvavo.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.norvavo.android.dialog.ReportDialogWrapper;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;

import java.util.List;

/**
 * Starts a report when the device is shaken, as tapping the report notification does, but only
 * while the application is in front: a shake while another application is shown is ignored.
 */
public class DeviceShakenListener implements ShakeDetector.OnDeviceShakenListener {
    private static final String TAG = DeviceShakenListener.class.getSimpleName();

    private final Context context;

    public DeviceShakenListener(Context context) {
        this.context = context;
    }

    @Override
    public void onDeviceShaken() {
        if (!isInForeground()) {
            LibLog.d(TAG, "Shake ignored, the application is not in front");
            return;
        }
        AppInjector.getInstance(ReportDialogWrapper.class).show();
    }

    /**
     * True only when an entry for this process, matched by process id or by the application's
     * process name, has foreground importance.
     */
    boolean isInForeground() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // The activity manager may return no list at all, which counts as not in front.
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        String processName = context.getApplicationInfo().processName;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid || (processName != null && processName.equals(process.processName))) {
                // The first matching entry decides; a process that is only visible, for example,
                // has a different importance and gives false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
