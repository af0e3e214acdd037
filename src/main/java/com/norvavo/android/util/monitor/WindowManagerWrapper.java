package com.norvavo.android.util.monitor;

import android.view.View;
import android.view.WindowManager;

import com.norvavo.android.log.LibLog;

import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads the windows this process has added, from the framework's process-wide window manager
 * (WindowManagerGlobal from API 17, WindowManagerImpl before). It keeps each window's root view
 * and layout parameters in two parallel lists, which the SDK has no public way to read.
 */
public class WindowManagerWrapper {
    private static final String TAG = WindowManagerWrapper.class.getSimpleName();

    @Inject
    public WindowManagerWrapper() {
    }

    /**
     * How many activity windows are shown now, each being one activity on screen. 0 when the
     * window list cannot be read.
     */
    public int getRunningActivities() {
        return getShownActivityViews().size();
    }

    /**
     * The root view of the top-most shown activity window, or null when none is shown.
     */
    public View getTopActivityView() {
        List<View> views = getShownActivityViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /**
     * Root views of the activity windows (TYPE_BASE_APPLICATION) that are visible, in the order
     * they were added, so the last one is on top.
     */
    List<View> getShownActivityViews() {
        List<View> result = new ArrayList<View>();
        try {
            Object global = getGlobalWindowManager();
            List<?> views = readList(global, "mViews");
            List<?> params = readList(global, "mParams");
            int count = Math.min(views.size(), params.size());
            for (int i = 0; i < count; i++) {
                View view = (View) views.get(i);
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) params.get(i);
                if (view != null && layoutParams != null
                        && layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                        && view.getVisibility() == View.VISIBLE) {
                    result.add(view);
                }
            }
        } catch (Exception e) {
            LibLog.w(TAG, "Cannot read the window list: " + e);
        }
        return result;
    }

    private static Object getGlobalWindowManager() throws Exception {
        Class<?> globalClass;
        String instanceMethod;
        try {
            globalClass = Class.forName("android.view.WindowManagerGlobal");
            instanceMethod = "getInstance";
        } catch (ClassNotFoundException e) {
            globalClass = Class.forName("android.view.WindowManagerImpl");
            instanceMethod = "getDefault";
        }
        Method method = globalClass.getMethod(instanceMethod);
        return method.invoke(null);
    }

    /**
     * A copy of the field, which is an array before API 19 and a list from then on.
     */
    private static List<?> readList(Object owner, String fieldName) throws Exception {
        Field field = owner.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        Object value = field.get(owner);
        if (value instanceof List) {
            return new ArrayList<Object>((List<?>) value);
        }
        if (value instanceof Object[]) {
            return new ArrayList<Object>(Arrays.asList((Object[]) value));
        }
        return Collections.emptyList();
    }
}
