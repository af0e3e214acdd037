package com.norvavo.android.report;

/**
 * Starts a report from whatever the user is looking at.
 */
public interface ReportInterface {

    /**
     * Adds a screenshot of the current screen to the report and opens the problem form.
     */
    void reportBug();

    /**
     * Adds a screenshot of the current screen to the report and opens the feedback form.
     */
    void reportFeedback();
}
