package com.norvavo.android.util;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * String helpers.
 */
public class Strings {

    private Strings() {
    }

    /**
     * Joins the items with the separator between them: {"a", "b"} and "/" give "a/b". An empty
     * array gives "".
     */
    public static String join(String[] items, String separator) {
        return join(Arrays.asList(items), separator);
    }

    public static String join(List<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * A new random UUID text each call. It holds letters, digits and "-" only, never "_", so it
     * can stand as one part of an attachment file name.
     */
    public static String randomString() {
        return UUID.randomUUID().toString();
    }

    /**
     * True for null and for text made only of whitespace.
     */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().length() == 0;
    }
}
