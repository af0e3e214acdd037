package com.norvavo.android.dialog;

import android.content.Context;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.report.ReportInterface;
import com.norvavo.android.util.ShakeDetector;

import com.google.inject.Inject;

public class ReportDialogWrapper {

    @Inject ReportInterface reportInterface;
    @Inject ShakeDetector shakeDetector;
    @Inject Context context;
    @Inject Configuration configuration;

    public void show() {
        // With withUTest, a bug report starts at once and the choice dialog is skipped. Shake is
        // disabled first: the form re-enables it when it finishes, and a form that cannot start
        // re-enables it at once.
        if(configuration.withUTest) {
            shakeDetector.disable();
            reportInterface.reportBug();
        } else {
            ReportDialog reportDialog = new ReportDialog(context);
            reportDialog.show();
        }
    }

}
