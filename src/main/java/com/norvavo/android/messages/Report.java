package com.norvavo.android.messages;

import com.norvavo.android.instrumentations.ScreenshotDoneCallback;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.ui.ScreenshotEditorActivity;
import com.norvavo.android.util.Protocol;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The report being written: its text, its rating and its screenshots. One instance is shared by
 * the report screens, so what the user entered survives leaving a form to take another
 * screenshot.
 */
public class Report {
    private static final String TAG = Report.class.getSimpleName();

    /**
     * A problem report holds at most this many screenshots.
     */
    public static final int MAX_SCREENSHOTS = 5;

    public String description = "";
    /**
     * 0 means no rating.
     */
    public int rating = 0;
    public final List<ReportItem> reportItems = new CopyOnWriteArrayList<ReportItem>();

    private final List<ScreenshotDoneCallback> callbacks = new CopyOnWriteArrayList<ScreenshotDoneCallback>();

    /**
     * One screenshot of the report. Items are equal when they name the same file.
     */
    public static class ReportItem {
        public String screenshotPath;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ReportItem that = (ReportItem) o;
            return screenshotPath != null ? screenshotPath.equals(that.screenshotPath) : that.screenshotPath == null;
        }

        @Override
        public int hashCode() {
            return screenshotPath != null ? screenshotPath.hashCode() : 0;
        }
    }

    public void register(ScreenshotDoneCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregister(ScreenshotDoneCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Adds a screenshot file and tells every registered callback.
     */
    public void addScreenshot(String screenshotPath) {
        ReportItem item = new ReportItem();
        item.screenshotPath = screenshotPath;
        reportItems.add(item);
        for (ScreenshotDoneCallback callback : callbacks) {
            callback.refresh(screenshotPath);
        }
    }

    /**
     * Removes the item with the same screenshot path and deletes its file and overlay.
     */
    public void remove(ReportItem item) {
        if (reportItems.remove(item)) {
            deleteScreenshot(item);
        }
    }

    /**
     * Empties the report: text, rating and screenshots. Screenshot and overlay files still where
     * the report keeps them are deleted; those a sent message has moved into its session are gone from there
     * already.
     */
    public void clear() {
        description = "";
        rating = 0;
        for (ReportItem item : reportItems) {
            deleteScreenshot(item);
        }
        reportItems.clear();
    }

    private void deleteScreenshot(ReportItem item) {
        if (item.screenshotPath == null) {
            return;
        }
        File file = new File(item.screenshotPath);
        deleteFile(file);
        deleteFile(ScreenshotEditorActivity.getOverlayFile(file));
    }

    private void deleteFile(File file) {
        if (file.exists() && !file.delete()) {
            LibLog.w(TAG, "Could not delete " + file);
        }
    }

    /**
     * The screenshot with the overlay the editor drew for it, if there is one.
     */
    private void attach(IssueMessage message, ReportItem item) {
        File screenshot = new File(item.screenshotPath);
        File overlay = ScreenshotEditorActivity.getOverlayFile(screenshot);
        message.addAttachment(screenshot, overlay.isFile() ? overlay : null);
    }

    /**
     * A PROBLEM issue with the description and every screenshot attached, each with its overlay.
     */
    public IssueMessage getIssueMessageForProblem() {
        IssueMessage message = new IssueMessage(Protocol.MC.MessageType.PROBLEM);
        message.setMessage(description);
        for (ReportItem item : reportItems) {
            attach(message, item);
        }
        return message;
    }

    /**
     * A FEEDBACK issue with the description and the rating, and the first screenshot when asked
     * for and present.
     */
    public IssueMessage getIssueMessageForFeedback(boolean includeScreenshot) {
        IssueMessage message = new IssueMessage(Protocol.MC.MessageType.FEEDBACK);
        message.setMessage(description);
        message.setRating(rating);
        if (includeScreenshot && !reportItems.isEmpty()) {
            attach(message, reportItems.get(0));
        }
        return message;
    }
}
