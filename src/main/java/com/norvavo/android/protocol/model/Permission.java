package com.norvavo.android.protocol.model;

/**
 * What the server allows a session to record. Only DONT_LOG stops a session from storing
 * messages.
 */
public enum Permission {
    LOG,
    DONT_LOG;

    /**
     * Matching ignores case. Null or any unmatched text gives LOG, the permission of the default
     * bootstrap.
     */
    public static Permission fromString(String s) {
        if (s != null) {
            for (Permission permission : values()) {
                if (s.equalsIgnoreCase(permission.name())) return permission;
            }
        }
        return LOG;
    }
}
