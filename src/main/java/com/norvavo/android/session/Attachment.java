/*
 * Pairs a screenshot file with an optional overlay file that share an index and a message id, and
 * moves, deletes, pairs and merges them. moveToDirectory renames both into a storage directory
 * using the same naming that createFromScreenshotFile later parses to find a screenshot's sibling
 * overlay. mergeOverlay decodes both images, draws the overlay onto a copy of the screenshot and
 * writes the result back over the screenshot file as PNG.
 */
package com.norvavo.android.session;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.util.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Attachment {
    private static final String TAG = Attachment.class.getSimpleName();
    /**
     * Either file may be null. An Attachment parsed from a name that does not match has both null,
     * and hasScreenshot and hasOverlay let callers tell.
     */
    private File screenshot;
    private File overlay;

    private Attachment() {
    }

    public Attachment(File screenshot, File overlay) {
        this.screenshot = screenshot;
        this.overlay = overlay;
    }

    public File getScreenshot() {
        return screenshot;
    }

    public File getOverlay() {
        return overlay;
    }

    public boolean delete() {
        boolean screenshotSuccess = true;
        boolean overlaySuccess = true;
        // A missing file counts as deleted, so an Attachment without an overlay returns only the
        // screenshot's result.
        if (screenshot != null) {
            screenshotSuccess = screenshot.delete();
        }
        if (overlay != null) {
            overlaySuccess = overlay.delete();
        }

        return screenshotSuccess && overlaySuccess;
    }

    public boolean hasOverlay() {
        return overlay != null;
    }

    @Override
    public String toString() {
        return "Attachment{" +
                "screenshot=" + screenshot +
                ", overlay=" + overlay +
                '}';
    }

    /**
     * For prefix "screenshot", index 2 and id "abc", the name starts "screenshot_2_abc". An id
     * containing "_" adds split parts, and createFromScreenshotFile then rejects the name.
     */
    public static String createNameForFile(File file, String prefix, int index, String messageId) {
        return prefix + "_" + index + "_" + messageId + Files.getExtension(file.getName());
    }

    public void moveToDirectory(File storageDirectory, int index, String messageId) {
        moveFile(screenshot, storageDirectory, "screenshot", index, messageId);
        moveFile(overlay, storageDirectory, "overlay", index, messageId);
    }

    /**
     * Failures are only logged, and the fields keep their old paths, so the getters still point at
     * the source location after a move.
     */
    private void moveFile(File file, File storageDirectory, String prefix, int index, String messageId) {
        if (file != null) {
            String outFileName = createNameForFile(file, prefix, index, messageId);
            File outFile = new File(storageDirectory, outFileName);
            if (!file.exists()) {
                LibLog.e(TAG, "File " + file + " does not exist");
            } else if (outFile.exists()) {
                LibLog.e(TAG, "File " + outFile + " already exists");
            } else if(!file.renameTo(outFile)) {
                LibLog.e(TAG, "Failed to move attachment file from " + file + " to " + outFile.getAbsolutePath());
            }
        }
    }

    public static Attachment createFromScreenshotFile(File file) {
        Attachment result = new Attachment();
        if (file.isDirectory()) {
            LibLog.d(TAG, "File " + file + " is a directory");
            return result;
        }
        // Example: "screenshot_2_abc.png" splits into "screenshot", "2" and "abc.png", so the
        // overlay looked for beside it is "overlay_2_abc.png".
        String[] splitted = file.getName().split("_");
        if (splitted.length != 3) {
            LibLog.d(TAG, "Not valid file name " + file.getName());
            return result;
        }

        if (!splitted[0].equals("screenshot")) {
            LibLog.d(TAG, "File " + file + " is not a screenshot");
            return result;
        }

        String ind = splitted[1];
        String idExtension = splitted[2];

        String overlayName = "overlay_" + ind + "_" + idExtension;
        File overlayCandidateFile = new File(file.getParentFile(), overlayName);

        // A missing overlay, or one that is not a regular file, leaves the overlay null instead of
        // failing.
        if (!overlayCandidateFile.exists() || !overlayCandidateFile.isFile()) {
            overlayCandidateFile = null;
        }

        result = new Attachment(file, overlayCandidateFile);
        LibLog.d(TAG, "From " + file + " got " + result);
        return result;
    }

    /**
     * Overwrites the screenshot file in place with the merged PNG and leaves the overlay file
     * untouched. A file that does not decode leaves both as they are and gives false.
     */
    public boolean mergeOverlay() {
        if (!hasOverlay()) {
            return false;
        }
        Bitmap bitmap = mergeBitmaps();
        // writeBitmap runs only when both images decoded and were merged.
        return bitmap != null && writeBitmap(bitmap, getScreenshot());
    }

    private Bitmap mergeBitmaps() {
        String screenshotPath = screenshot.getAbsolutePath();
        Bitmap bitmap = BitmapFactory.decodeFile(screenshotPath);
        // Canvas needs a mutable bitmap, so the decoded screenshot is copied. decodeFile returns
        // null for a file that does not decode, and then nothing is merged.
        if (bitmap == null) {
            return null;
        }
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        String overlayPath = overlay.getAbsolutePath();
        Bitmap overlayBitmap = BitmapFactory.decodeFile(overlayPath);
        if (overlayBitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(mutableBitmap);
        // The overlay is drawn at the top-left corner without scaling, so any part beyond the
        // screenshot's size is clipped.
        canvas.drawBitmap(overlayBitmap, 0, 0, new Paint());
        // The decoded originals are recycled once drawn, and the returned copy holds its own
        // pixels.
        bitmap.recycle();
        overlayBitmap.recycle();
        return mutableBitmap;
    }

    private boolean writeBitmap(Bitmap bitmap, File fileScreenshot) {
        FileOutputStream out = null;
        try {
            // Opening the stream truncates the screenshot, so a failed compress from here on
            // leaves that file incomplete.
            out = new FileOutputStream(fileScreenshot);
            // The finally block closes the stream even after compress returns. PNG is lossless, so
            // the quality argument has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean hasScreenshot() {
        return screenshot != null;
    }
}
