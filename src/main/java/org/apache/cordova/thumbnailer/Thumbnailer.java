/*
 * Cordova plugin whose execute handles a single action, createVideoThumbnail. It reads a video
 * path from the first argument and builds a mini-kind frame with ThumbnailUtils. It then writes
 * that frame as a JPEG at the same path with .jpg appended and reports the new path or an error
 * through the callback context. Any other action name is rejected with an error.
 */
package org.apache.cordova.thumbnailer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Thumbnailer extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray inputs, CallbackContext callbackContext) {
        // Returned to Cordova. It is false only for an empty path or an unknown action; a failed
        // thumbnail still returns true after calling error.
        boolean retValue = true;

        if (action.equals("createVideoThumbnail")) {

            String pvUrl = "";
            // A missing first argument throws JSONException, which is swallowed. pvUrl then stays
            // empty, so the check below reports no url.
            try {
                pvUrl = inputs.getString(0);
            } catch (JSONException e) {
            }

            if (pvUrl == null || pvUrl.length() <= 0) {
                retValue = false;
                callbackContext.error("no url");
            }
            else {
                Bitmap bmThumbnail;
                // ThumbnailUtils returns null when no frame can be read. Calling compress on null
                // then throws, and the catch below reports no thumbnail.
                bmThumbnail = ThumbnailUtils.createVideoThumbnail(pvUrl, MediaStore.Video.Thumbnails.MINI_KIND);

                try {
                    Log.d("Thumbnailer", "tryin: " + pvUrl + ".jpg");
                    // For example, /sdcard/clip.mp4 is written as /sdcard/clip.mp4.jpg. An
                    // existing file there is overwritten, and an unwritable directory throws into
                    // the catch.
                    FileOutputStream out = new FileOutputStream(pvUrl + ".jpg");
                    try {
                        // Quality 55 of 100 is used. A false result is turned into an IOException
                        // so it takes the same error path as other write failures.
                        if (!bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 55, out)) {
                            throw new IOException("thumbnail not written");
                        }
                    } finally {
                        // Runs even when compress fails, so the file handle is always released.
                        out.close();
                    }
                    callbackContext.success(pvUrl + ".jpg");
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error("no thumbnail");
                }
            }
        }
        else {
            // no more currently supported actions
            retValue = false;
            callbackContext.error("wrong action");
        }

        return retValue;
    }

    /**
     * Concatenates calendar fields without zero padding, and MONTH is zero-based, so March yields
     * 2. Because the pieces vary in length, minute 1 with second 12 and minute 11 with second 2
     * both end in 112.
     */
    private String filenameFromCurrentDate() {
        Calendar calendar = Calendar.getInstance();

        return fromInt(calendar.get(Calendar.YEAR)) +
                fromInt(calendar.get(Calendar.MONTH)) +
                fromInt(calendar.get(Calendar.DAY_OF_MONTH)) +
                fromInt(calendar.get(Calendar.HOUR_OF_DAY)) +
                fromInt(calendar.get(Calendar.MINUTE)) +
                fromInt(calendar.get(Calendar.SECOND));
    }

    private String fromInt(int val) {
        return String.valueOf(val);
    }
}
