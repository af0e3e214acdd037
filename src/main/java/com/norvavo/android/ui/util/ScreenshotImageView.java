package com.norvavo.android.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norvavo.android.R;
import com.norvavo.android.inject.AppInjector;

/**
 * A screenshot thumbnail: the screenshot and its overlay, scaled to the applause_screenshot_width
 * and applause_screenshot_height dimensions and loaded in the background through the shared
 * bitmap cache.
 */
public class ScreenshotImageView extends ImageView {

    public ScreenshotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the screenshot at path. A cached thumbnail is shown at once; otherwise the view is
     * cleared until the load ends. loadNotify is told in both cases, on the UI thread.
     */
    public void loadScaledBitmap(String path, LocalAsyncImageLoader.LoadNotify loadNotify) {
        int width = getResources().getDimensionPixelSize(R.dimen.applause_screenshot_width);
        int height = getResources().getDimensionPixelSize(R.dimen.applause_screenshot_height);
        SmallBitmapCache cache = AppInjector.getInstance(SmallBitmapCache.class);

        LocalAsyncImageLoader loader = new LocalAsyncImageLoader(this, path, width, height, cache, loadNotify);
        // The tag names the picture this view wants now; an older load that ends later is dropped.
        setTag(loader.getKey());
        Bitmap cached = cache.get(loader.getKey());
        if (cached != null) {
            setImageBitmap(cached);
            if (loadNotify != null) {
                loadNotify.loadNotify();
            }
        } else {
            setImageDrawable(null);
            loader.execute();
        }
    }
}
