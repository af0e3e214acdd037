/*
 * Shows a full-screen view through the WindowManager rather than an Activity: a background overlay
 * with the inflated layout centred on top. show() attaches the view and registers for app
 * lifecycle callbacks, and dismiss() detaches and unregisters. Going to the background detaches
 * without unregistering, and the return to the foreground reattaches. Rotation rebuilds the views,
 * and subclasses keep their input across rebuilds by overriding saveState() and restoreState(),
 * whose Bundle is held in lastBundle.
 */
package com.norvavo.android.dialog;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.norvavo.android.R;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitorInterface;

import com.google.inject.Inject;

@SuppressLint("ViewConstructor")
public class ApplauseDialog extends FrameLayout implements ActivityLifecycleMonitorInterface.CallbackListener {
    public final Application application;
    protected WindowManager windowManager;
    public PopupWindow.OnDismissListener onDismissListener;
    @Inject
    ActivityLifecycleMonitorInterface monitorInterface;

    public boolean dismissOnClickOutside = true;
    public boolean dismissOnBack = true;

    @Inject Handler handler;
    public int resId;

    /**
     * Starts empty, so a foreground return before any save restores from an empty Bundle.
     */
    Bundle lastBundle = new Bundle();

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public boolean getDismissOnClickOutside() {
        return dismissOnClickOutside;
    }

    public void setDismissOnClickOutside(boolean dismissOnClickOutside) {
        this.dismissOnClickOutside = dismissOnClickOutside;
    }

    public void setDismissOnBack(boolean dismissOnBack) {
        this.dismissOnBack = dismissOnBack;
    }

    public ApplauseDialog(Context context, int resId) {
        super(context);
        this.resId = resId;
        this.application = (Application) context.getApplicationContext();
        this.windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        attachViews();
        // Runs after attachViews(), so monitorInterface and handler are still null while the first
        // views are built; attachViews() does not use them.
        AppInjector.injectMembers(this);
    }

    void attachViews() {
        removeAllViews();
        FrameLayout overlay = new FrameLayout(application);
        overlay.setBackgroundResource(R.drawable.applause_background);
        // Inflated with no parent, so the centred MATCH_PARENT params with margins below decide
        // its size.
        View content = LayoutInflater.from(application).inflate(resId, null);

        addView(overlay);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        int horizontalMargin = (int) application.getResources().getDimension(R.dimen.applause_dialog_horizontal_margin);
        int verticalMargin = (int) application.getResources().getDimension(R.dimen.applause_dialog_vertical_margin);
        params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        addView(content, params);

        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before the view is removed; LoginDialog uses it to log in
                // anonymously.
                if(dismissOnClickOutside) {
                    if(onDismissListener!=null) {
                        onDismissListener.onDismiss();
                    }
                    dismiss();
                }
            }
        });

        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consumes clicks so they don't reach the overlay
            }
        });

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips the first layout, where the old size is 0, and rebuilds only when both sides
        // change, e.g. 1080x1920 to 1920x1080; a change of height alone does nothing.
        if(oldh!=0 && oldw!=0) {
            if(w!=oldw && h!=oldh){
                rotate();
            }
        }
    }

    void rotate(){
        // Saves state from the old views, removes them, inflates and attaches new ones, and only
        // then pushes the state into the new views.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lastBundle = saveState();
                dismiss();
                attachViews();
                show();
                restoreState(lastBundle);
            }
        }, 10);
    }

    // OVERRIDE
    protected Bundle saveState() {
        return new Bundle();
    };

    // OVERRIDE
    protected void restoreState(Bundle lastBundle) {
    }

    public void show() {
        attach();
        monitorInterface.register(this);
    }

    void attach(){
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(0);
        mParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mParams.gravity = Gravity.CENTER;
        mParams.format = PixelFormat.TRANSPARENT;

        try {
            // Adding an already attached view throws IllegalStateException; ignoring it makes a
            // repeated attach do nothing.
            windowManager.addView(this, mParams);
        } catch (IllegalStateException ignored) {}
    }

    public void dismiss(){
        detach();
        monitorInterface.unregister(this);
    }

    void detach(){
        try {
            // Removing a view that is not attached throws IllegalArgumentException, which is
            // ignored, so dismiss() still works after a background detach.
            windowManager.removeViewImmediate(this);
        } catch (IllegalArgumentException ignored) {}
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of Back is handled; the press goes to super, and the release is
        // consumed even when dismissOnBack is false.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
            onBackPressed();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    public void onBackPressed() {
        if(dismissOnBack) {
            dismiss();
        }
    }

    @Override
    public void wentToForeground() {
        // Reattaches without registering again, because the listener stayed registered while the
        // app was in the background.
        handler.post(new Runnable() {
            @Override
            public void run() {
                attach();
                restoreState(lastBundle);
            }
        });
    }

    @Override
    public void wentToBackground() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                lastBundle = saveState();
                detach();
            }
        });
    }

}
