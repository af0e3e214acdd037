package com.norvavo.android.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.Report;
import com.norvavo.android.ui.FeedbackActivity;
import com.norvavo.android.ui.ProblemActivity;
import com.norvavo.android.util.ShakeDetector;
import com.norvavo.android.util.Strings;
import com.norvavo.android.util.monitor.WindowManagerWrapper;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes the screenshot into the shared report and opens the form. Runs on the main thread, as the
 * view is drawn here.
 */
public class ReportImpl implements ReportInterface {
    private static final String TAG = ReportImpl.class.getSimpleName();

    /**
     * Folder in the cache where screenshots wait until a sent report moves them into its session.
     */
    static final String SCREENSHOTS_DIR = "applause_screenshots";

    @Inject Context context;
    @Inject Report report;
    @Inject WindowManagerWrapper windowManagerWrapper;
    @Inject ShakeDetector shakeDetector;

    @Override
    public void reportBug() {
        // The problem form shows at most MAX_SCREENSHOTS; once full it opens without a new one.
        if (report.reportItems.size() < Report.MAX_SCREENSHOTS) {
            takeScreenshot();
        }
        ProblemActivity.start(context);
    }

    @Override
    public void reportFeedback() {
        takeScreenshot();
        // The feedback form shows the report's first screenshot and cannot open without one.
        if (report.reportItems.isEmpty()) {
            LibLog.w(TAG, "No screenshot for the feedback form; not opening it");
            shakeDetector.enable();
            return;
        }
        FeedbackActivity.start(context);
    }

    /**
     * Draws the top activity window into a PNG file and adds it to the report. Without a shown
     * activity, or when the file cannot be written, nothing is added.
     */
    void takeScreenshot() {
        View view = windowManagerWrapper.getTopActivityView();
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            LibLog.w(TAG, "No activity window to take a screenshot of");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        File directory = new File(context.getCacheDir(), SCREENSHOTS_DIR);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            LibLog.e(TAG, "Cannot create screenshot directory " + directory);
            bitmap.recycle();
            return;
        }
        File file = new File(directory, Strings.randomString() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LibLog.e(TAG, "Could not write screenshot " + file);
            file.delete();
            return;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        report.addScreenshot(file.getAbsolutePath());
    }
}
