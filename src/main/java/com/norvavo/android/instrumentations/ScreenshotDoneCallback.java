package com.norvavo.android.instrumentations;

/**
 * Told when a screenshot has been added to the report. It may be called on any thread.
 */
public interface ScreenshotDoneCallback {

    /**
     * @param filePath the file holding the new screenshot
     */
    void refresh(String filePath);
}
