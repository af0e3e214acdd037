package com.norvavo.android.ui.font;

import android.content.Context;
import android.graphics.Typeface;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.util.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A typeface shipped as a raw resource. Android reads typefaces from files only, so the resource
 * is copied into the cache directory once and the typeface is made from that copy. When that
 * fails the default typeface stands in.
 */
abstract class RawFont {
    private static final String TAG = RawFont.class.getSimpleName();

    private final Typeface typeface;

    RawFont(Context context, int rawId, String fileName) {
        typeface = load(context, rawId, fileName);
    }

    public Typeface getTypeface() {
        return typeface;
    }

    static Typeface load(Context context, int rawId, String fileName) {
        File file = new File(context.getCacheDir(), fileName);
        try {
            if (!file.isFile()) {
                copy(context.getResources().openRawResource(rawId), file);
            }
            return Typeface.createFromFile(file);
        } catch (IOException e) {
            LibLog.e(TAG, "Cannot copy font " + fileName + ": " + e);
        } catch (RuntimeException e) {
            LibLog.e(TAG, "Cannot read font " + fileName + ": " + e);
        }
        return Typeface.DEFAULT;
    }

    /**
     * Written under a temporary name and renamed, so a half-written file is never taken for the
     * font.
     */
    static void copy(InputStream in, File file) throws IOException {
        File partial = new File(file.getPath() + ".part");
        OutputStream out = new FileOutputStream(partial);
        try {
            Files.copy(in, out);
        } finally {
            out.close();
            in.close();
        }
        if (!partial.renameTo(file)) {
            throw new IOException("Cannot rename " + partial + " to " + file);
        }
    }
}
