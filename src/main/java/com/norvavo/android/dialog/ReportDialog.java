/*
 * Report-choice dialog: while shown it disables shake detection and clears the report
 * notification. Choosing bug or feedback dismisses it and starts that report. The info button
 * shows the splash message saved under the WelcomeDialog preference keys.
 */
package com.norvavo.android.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import com.norvavo.android.R;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.report.ReportInterface;
import com.norvavo.android.util.ShakeDetector;

import com.google.inject.Inject;

/**
 * This class is responsible for displaying and managing the dialog
 * which lets the user choose between reporting a bug and sending feedback.
 */
@SuppressLint("ViewConstructor")
public class ReportDialog extends ApplauseDialog implements View.OnClickListener {

    private String splashMessage;
    private SharedPreferences sharedPreferences;

    @Inject
    ReportInterface reportInterface;
    @Inject
	ShakeDetector shakeDetector;
    @Inject
    WelcomeDialog welcomeDialog;
    @Inject
    Notifier notifier;

    /**
     * Cleared once a report type is chosen, so dismiss() does not restore the notification;
     * nothing sets it back to true for this instance.
     */
    boolean showNotification = true;



    /**
     * Default constructor for ReportDialog.
     *
     * @param context
     *            Of the current application.
     */
    public ReportDialog(Context context) {
    	
    	super(context, R.layout.applause_report);
        AppInjector.injectMembers(this);
    }

    @Override
    public void show() {
        super.show();
        shakeDetector.disable();
        notifier.cancelReportNotification();
        findViewById(R.id.applause_report_dialog_bug).setOnClickListener(this);
        findViewById(R.id.applause_report_dialog_feedback).setOnClickListener(this);

        sharedPreferences = getContext().getSharedPreferences(WelcomeDialog.APPLAUSE_SPLASH, Context.MODE_PRIVATE);
    	// The info button is shown only when a non-empty splash message is stored; otherwise it is
    	// hidden and gets no listener.
    	splashMessage = sharedPreferences.getString(WelcomeDialog.APPLAUSE_SPLASH_MESSAGE, "");

        if(!TextUtils.isEmpty(splashMessage)) {
        	findViewById(R.id.applause_show_info).setOnClickListener(this);
        } else {
        	findViewById(R.id.applause_show_info).setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Any other dismissal, such as Back or a click outside, puts the report notification back.
        if (showNotification)
            notifier.setReportNotification();
        shakeDetector.enable();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.applause_show_info) {
			// Leaves the report dialog open behind the message.
			welcomeDialog.showMessage(splashMessage);
        } else if (id == R.id.applause_report_dialog_bug) {
            // Must be cleared before dismiss() so the notification is not posted again while the
            // report starts.
            showNotification  = false;
            dismiss();
		    reportInterface.reportBug();

        } else if (id == R.id.applause_report_dialog_feedback) {
            showNotification  = false;
            dismiss();
            reportInterface.reportFeedback();
        }
    }
}
