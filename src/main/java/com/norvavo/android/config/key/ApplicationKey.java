package com.norvavo.android.config.key;

import com.norvavo.android.config.Configuration;

import java.io.UnsupportedEncodingException;
import java.util.zip.Adler32;

/**
 * The application key of a configuration. A subclass reads one form of key: it checks the key in
 * isValid() and, in apply(), sets what the key decides in the configuration.
 */
public abstract class ApplicationKey {

    protected final Configuration configuration;

    protected ApplicationKey(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Picks the key class for the form of configuration.apiKey. Version 1, five parts split on
     * "g", is the only form there is, so every key is read by ApplicationKeyV1, whose isValid()
     * rejects a key of any other form.
     */
    public static ApplicationKey newInstance(Configuration configuration) {
        return new ApplicationKeyV1(configuration);
    }

    public abstract void apply();

    public abstract boolean isValid();

    /**
     * The Adler-32 checksum of the text's UTF-8 bytes in lowercase hexadecimal, without leading
     * zeros: "a" gives "620062".
     */
    static String checksumAdler32(String text) {
        Adler32 adler32 = new Adler32();
        try {
            adler32.update(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return Long.toHexString(adler32.getValue());
    }
}
