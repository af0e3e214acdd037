package com.norvavo.android.util;

import com.norvavo.android.log.LibLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * File helpers.
 */
public class Files {
    private static final String TAG = Files.class.getSimpleName();

    private Files() {
    }

    /**
     * Reads the file as UTF-8 text from the given byte offset to its end; 0 reads the whole file.
     * Returns null when the file cannot be read.
     */
    public static String readFile(File file, long offset) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            long toSkip = offset;
            while (toSkip > 0) {
                long skipped = in.skip(toSkip);
                if (skipped <= 0) {
                    break;
                }
                toSkip -= skipped;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            LibLog.w(TAG, "Could not read file " + file);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Copies the rest of the stream into out; neither is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Reads "key : value" lines, such as those of /proc/cpuinfo and /proc/meminfo, into a map with
     * both sides trimmed: "MemTotal:  1024 kB" gives MemTotal=1024 kB. Lines without a colon are
     * skipped, and a key seen again keeps its first value. A file that cannot be read gives the
     * lines read so far, possibly none.
     */
    public static Map<String, String> readMap(File file) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.length() > 0 && !result.containsKey(key)) {
                    result.put(key, value);
                }
            }
        } catch (IOException e) {
            LibLog.w(TAG, "Could not read map from " + file);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * The extension with its dot, or "" when the name has none: "shot.png" gives ".png",
     * "archive.tar.gz" gives ".gz", and "README" and ".hidden" give "".
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf(File.separatorChar);
        if (dot <= slash + 1) {
            return "";
        }
        return name.substring(dot);
    }
}
