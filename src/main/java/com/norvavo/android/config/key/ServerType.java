/*
 * Maps the server-type part of an API key to a constant. fromString returns the constant whose
 * value equals the parsed integer, so "1" gives ON_PREMISE; unmatched or non-numeric input gives
 * UNKNOWN.
 */
package com.norvavo.android.config.key;

public enum ServerType {
    SAAS (0),
    ON_PREMISE (1),
    UNKNOWN (-1);

    int value;
    ServerType(int value) {
        this.value = value;
    }

    public static ServerType fromString(String s) {
        try {
            int value = Integer.parseInt(s);
            for(ServerType type : ServerType.values()) {
                if(type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        } catch (NumberFormatException e) {
            return UNKNOWN;
        }
    }
}
