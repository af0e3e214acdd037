/*
 * Maps the profile-id part of an API key to a constant. fromString returns the constant whose
 * value equals the parsed integer, so "2" gives BETA; unmatched or non-numeric input gives
 * UNKNOWN.
 */
package com.norvavo.android.config.key;

public enum ProfileId {
    DEFAULT (0),
    SDK (1),
    BETA (2),
    UNKNOWN (-1);

    int value;

    ProfileId(int value) {
        this.value = value;
    }

    public static ProfileId fromString(String s) {
        try {
            int value = Integer.parseInt(s);
            for(ProfileId type : ProfileId.values()) {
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
