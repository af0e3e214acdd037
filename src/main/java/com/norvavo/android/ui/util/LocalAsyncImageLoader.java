package com.norvavo.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.ui.ScreenshotEditorActivity;

import java.io.File;

/**
 * Loads a screenshot from a local file off the UI thread, scaled down to fit a size, with the
 * overlay drawn in the screenshot editor laid over it. The result is kept in the bitmap cache and
 * set on the image view, unless the view has asked for another picture since.
 */
public class LocalAsyncImageLoader extends AsyncTask<Void, Void, Bitmap> {
    private static final String TAG = LocalAsyncImageLoader.class.getSimpleName();

    /**
     * Told on the UI thread when a load has ended, whether a picture was found or not.
     */
    public interface LoadNotify {
        void loadNotify();
    }

    private final ImageView imageView;
    private final String path;
    private final int maxWidth;
    private final int maxHeight;
    private final SmallBitmapCache cache;
    private final LoadNotify loadNotify;
    private final String key;

    public LocalAsyncImageLoader(ImageView imageView, String path, int maxWidth, int maxHeight, SmallBitmapCache cache, LoadNotify loadNotify) {
        this.imageView = imageView;
        this.path = path;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.cache = cache;
        this.loadNotify = loadNotify;
        this.key = cacheKey(path, maxWidth, maxHeight);
    }

    /**
     * Changes whenever the screenshot or its overlay is written again, so an edited screenshot is
     * never served from an older entry.
     */
    public static String cacheKey(String path, int maxWidth, int maxHeight) {
        File screenshot = new File(path);
        File overlay = ScreenshotEditorActivity.getOverlayFile(screenshot);
        return path + "@" + maxWidth + "x" + maxHeight + "/" + screenshot.lastModified() + "/" + overlay.lastModified();
    }

    public String getKey() {
        return key;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return loadScaled(new File(path), maxWidth, maxHeight);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(key, bitmap);
            // The view may have been given another picture while this one loaded.
            if (key.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
        if (loadNotify != null) {
            loadNotify.loadNotify();
        }
    }

    /**
     * The screenshot with its overlay, no larger than maxWidth x maxHeight, in proportion; null
     * when the screenshot cannot be read.
     */
    static Bitmap loadScaled(File screenshotFile, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(screenshotFile.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            LibLog.w(TAG, "Cannot read screenshot " + screenshotFile);
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
        Bitmap screenshot = BitmapFactory.decodeFile(screenshotFile.getAbsolutePath(), options);
        if (screenshot == null) {
            LibLog.w(TAG, "Cannot decode screenshot " + screenshotFile);
            return null;
        }

        float scale = Math.min(1f, Math.min((float) maxWidth / bounds.outWidth, (float) maxHeight / bounds.outHeight));
        int width = Math.max(1, Math.round(bounds.outWidth * scale));
        int height = Math.max(1, Math.round(bounds.outHeight * scale));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect target = new Rect(0, 0, width, height);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(screenshot, null, target, paint);
        screenshot.recycle();

        // The overlay has the screenshot's own size, so it is scaled onto the same rectangle.
        File overlayFile = ScreenshotEditorActivity.getOverlayFile(screenshotFile);
        if (overlayFile.isFile()) {
            Bitmap overlay = BitmapFactory.decodeFile(overlayFile.getAbsolutePath(), options);
            if (overlay != null) {
                canvas.drawBitmap(overlay, null, target, paint);
                overlay.recycle();
            }
        }
        return result;
    }

    /**
     * The largest power of two that still leaves the decoded picture at least the wanted size.
     */
    static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= maxWidth && height / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
