/*
 * Base for the report screens: it injects the report, bitmap cache and notifier, sets up the
 * description field and send button, and passes the send click to the subclass's sendReport with
 * the layout from getLayoutId. While a report screen is open, shake detection is disabled and
 * locked; finish unlocks and re-enables it and restores the report and login notifications. The
 * activity registers with the report in onCreate and unregisters in onDestroy.
 */
package com.norvavo.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.dialog.WelcomeDialog;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.instrumentations.ScreenshotDoneCallback;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.Report;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.ui.util.SmallBitmapCache;
import com.norvavo.android.util.ShakeDetector;

import com.google.inject.Inject;

public abstract class ReportActivity extends Activity implements View.OnClickListener, ScreenshotDoneCallback, View.OnFocusChangeListener {
    public static final String TAG = ReportActivity.class.getSimpleName();

    public static final String STATE_MESSAGE = "message";

    @Inject
    protected Report report;

    @Inject
    protected SmallBitmapCache bitmapCache;

    protected EditText descriptionEditText;

    @Inject
    Notifier notifier;

    @Inject
    protected WelcomeDialog welcomeDialog;

    /**
     * NEW_TASK is set because the caller's context need not be an activity; a missing manifest
     * entry ends in a toast naming the class instead of a crash.
     */
    protected static void startActivity(Context context, Class<? extends Activity> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shake detection is switched back on because no report screen will open to re-enable
            // it from finish.
            AppInjector.getInstance(ShakeDetector.class).enable();
            String message = context.getString(R.string.applause_wrong_manifest, activityClass.getSimpleName());
            LibLog.d("APPLAUSE", message);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Fills the injected fields used by the next lines.
        AppInjector.injectMembers(this);

        notifier.cancelReportNotification();
        notifier.cancelLoginNotification();
        // Registers for screenshot callbacks such as refresh; onDestroy undoes it.
        report.register(this);
        setContentView(getLayoutId());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        descriptionEditText = (EditText) findViewById(R.id.applause_report_message_edit);
        // A fresh start takes the text kept in the report; a recreated screen takes the saved text
        // instead.
        if (savedInstanceState == null) {
            descriptionEditText.setText(report.description);
        } else {
            descriptionEditText.setText(savedInstanceState.getString(STATE_MESSAGE));
        }
        descriptionEditText.setOnFocusChangeListener(this);
        findViewById(R.id.applause_send_report).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Disable then lock while the screen is in front; finish unlocks and then re-enables in
        // the reverse order.
        AppInjector.getInstance(ShakeDetector.class).disable();
        AppInjector.getInstance(ShakeDetector.class).lock();
    }

    @Override
    public void finish() {
        // Every exit through finish, whether from sending or going back, restores shake detection
        // and notifications.
        super.finish();
        AppInjector.getInstance(ShakeDetector.class).unlock();
        AppInjector.getInstance(ShakeDetector.class).enable();
        notifier.setReportNotification();
        notifier.updateLoginNotification();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.applause_send_report) {
            sendReport();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        report.unregister(this);
    }

    abstract void sendReport();

    abstract int getLayoutId();

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The keyboard is hidden whenever the field loses focus, including the focus clearing done
        // by the subclasses on outside touches.
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
