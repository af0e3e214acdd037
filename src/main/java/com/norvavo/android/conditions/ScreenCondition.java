package com.norvavo.android.conditions;

import static com.norvavo.android.protocol.JsonUtils.safePut;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.norvavo.android.common.Tree;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * A condition statement of the orientation and resolution of the device's screen
 * at the time the condition is acquired.
 */
public class ScreenCondition extends Condition implements ConditionModel {

    Display defaultDisplay;
    DisplayMetrics displayMetrics;
    PixelFormat pixelFormat;

    Tree resultTree;
    JSONObject screenJson;

    public ScreenCondition(Context context) {
        super(context);
        this.displayMetrics = new DisplayMetrics();
        this.resultTree = new Tree();
        this.screenJson = new JSONObject();
        // displayMetrics must exist before this call, since getMetrics fills it in place. The pixel
        // format is read once here and later calls reuse it; the metrics are read again on each
        // fetch.
        createObjects(context);
    }

    @Override
    public Tree asTree() {
        // Nothing was fetched yet while the JSON is still empty.
        if (screenJson.length() == 0) {
            fetchScreenConditionInfo();
        }
        return resultTree;
    }

    /**
     * Looks up the default display, its metrics and its pixel format.
     *
     * @param context Must not be null
     */
    private void createObjects(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getMetrics(displayMetrics);
        pixelFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(defaultDisplay.getPixelFormat(),
                pixelFormat);
    }

    private void fetchScreenConditionInfo() {
        fetchResolution();
        fetchOrientation();
    }

    @SuppressWarnings("JavaDoc")
    private void fetchResolution() {
        // The metrics are read again, so a screen rotated since construction gives its current
        // size to both the tree and the JSON.
        defaultDisplay.getMetrics(displayMetrics);
        resultTree.setValue("width", displayMetrics.widthPixels);
        safePut(screenJson, "width", displayMetrics.widthPixels);
        resultTree.setValue("height", displayMetrics.heightPixels);
        safePut(screenJson, "height", displayMetrics.heightPixels);
        resultTree.setValue("density", mapDensityToString(displayMetrics));
        safePut(screenJson, "density", mapDensityToString(displayMetrics));
        // 2L << (bits - 1) equals 2 to the power of bits, e.g. 16 bits gives 65536 and 32 gives
        // 4294967296.
        resultTree.setValue("colors", 2L << (pixelFormat.bitsPerPixel - 1));
        safePut(screenJson, "colors", 2L << (pixelFormat.bitsPerPixel - 1));
    }

    /**
     * Maps the density dpi to one of a handful of strings, named like the
     * resource qualifiers in e.g. drawable-ldpi.
     *
     * @param displayMetrics Must not be <code>null</code>.
     * @return One of these strings:
     * <code>
     * ldpi, mdpi, tvdpi, hdpi, xhdpi, xxhdpi, xxxhdpi
     * </code>
     * or the dpi value followed by <code>dpi</code> for any other density.
     */
    @SuppressLint("InlinedApi")
    static String mapDensityToString(DisplayMetrics displayMetrics) {
        String density;
        // Values with no matching constant fall to the default, e.g. 420 becomes "420dpi".
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                density = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = "mdpi";
                break;
            case DisplayMetrics.DENSITY_TV:
                density = "tvdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                density = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                density = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                density = "xxxhdpi";
                break;
            default:
                density = displayMetrics.densityDpi + "dpi";
                break;
        }
        return density;
    }

    @SuppressWarnings("JavaDoc")
    private void fetchOrientation() {
        String or = getScreenOrientation();
        resultTree.setValue("orientation", or);
        safePut(screenJson, "orientation", or);
        resultTree.setValue("rotation", getScreenRotation());
        safePut(screenJson, "rotation", getScreenRotation());
    }

    /**
     * @param or Should be the value of the constants: <code>
     * Configuration.ORIENTATION_LANDSCAPE</code> or
     * <code>Configuration.ORIENTATION_PORTRAIT</code>.
     * @return A mapping of configuration values as: <code>landscape</code>,
     * <code>portrait</code>, <code>square</code>, <code>undefined</code>
     */
    private static String mapScreenOrientation(int or) {
        String s;
        switch (or) {
            case Configuration.ORIENTATION_LANDSCAPE:
                s = "landscape";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                s = "portrait";
                break;
            case Configuration.ORIENTATION_SQUARE:
                s = "square";
                break;
            default:
                s = "undefined";
                break;
        }
        return s;
    }

    /**
     * @return A string representation of the screen orientation.
     */
    public String getScreenOrientation() {

        int or;
        @SuppressWarnings("deprecation")
        int orientationWidth = defaultDisplay.getWidth();
        @SuppressWarnings("deprecation")
        int orientationHeight = defaultDisplay.getHeight();
        // Orientation comes from the display's current width and height, not from the resource
        // configuration. Equal sides give "square".
        if (orientationWidth > orientationHeight) {
            or = Configuration.ORIENTATION_LANDSCAPE;
        } else if (orientationHeight > orientationWidth) {
            or = Configuration.ORIENTATION_PORTRAIT;
        } else if (orientationWidth == orientationHeight) {
            or = Configuration.ORIENTATION_SQUARE;
        } else {
            or = Configuration.ORIENTATION_UNDEFINED;
        }
        return mapScreenOrientation(or);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    public int getScreenRotation() {
        int i = 0;
        // Reflection lets this run where Display.getRotation() does not exist. There, the missing
        // method falls back to a guess from orientation. The NoSuchMethodException catch must stay
        // before the general one, since the callee declares Exception. Any other failure leaves 0.
        try {
            i = getFroyoScreenRotation();
        } catch (NoSuchMethodException e) {
            i = getFallbackScreenRotation();
        } catch (Exception ignore) {
            // We shouldn't land here
        }
        return i;
    }

    /**
     * Low-tech alternative to
     * {@link #getFroyoScreenRotation()}
     *
     * @return <code>0</code> if the device is upright and
     * <code>90</code> if it's lying down.
     * @see #getFroyoScreenRotation()
     */
    private int getFallbackScreenRotation() {
        String orientation = getScreenOrientation();
        // Only landscape maps to 90; portrait, square and undefined all give 0.
        if (orientation != null && orientation.equals("landscape")) {
            return 90;
        } else {
            return 0;
        }
    }

    /**
     * Reads the display rotation using reflection.
     *
     * @return rotation value in degrees, as a multiple of 90&deg;.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    private int getFroyoScreenRotation() throws Exception {
        Class<?> displayClass = defaultDisplay.getClass();
        Method getRotation = displayClass.getMethod("getRotation");
        int rot = (Integer) getRotation.invoke(defaultDisplay);
        // Surface constants are indexes, not degrees, so each is mapped; unknown values give 0.
        switch (rot) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Fills the tree and JSON. Each call rereads the metrics, orientation and rotation and
     * overwrites the same keys.
     */
    @Override
    public void acquire() {
        fetchScreenConditionInfo();
    }

    @Override
    public JSONObject toJson() {
        return screenJson;
    }

}
