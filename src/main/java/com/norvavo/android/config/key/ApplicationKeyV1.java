/*
 * Parses a version-1 API key of five parts split on the letter g: version, app key, server type,
 * profile id and checksum. apply() turns a beta profile into betaEnabled and, for SAAS keys, a
 * different serverURL. isValid() checks the parts in order and ends with a checksum compare. Each
 * extract method re-splits apiKey and falls back to UNKNOWN, -1 or null unless there are exactly
 * five parts.
 */
package com.norvavo.android.config.key;

import android.text.TextUtils;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.log.LibLog;

public class ApplicationKeyV1 extends ApplicationKey {
    /**
     * A g inside any part changes the part count, so every extract method then returns its
     * fallback.
     */
    final String NEW_KEYS_SEPARATOR = "g";

    /**
     * Filled by isValid() as each check passes; apply() does not read these.
     */
    ServerType serverType = ServerType.UNKNOWN;
    ProfileId profileId = ProfileId.UNKNOWN;

    public ApplicationKeyV1(Configuration configuration) {
        super(configuration);
    }

    @Override
    public void apply() {
        // Reads the profile and server type itself: Configuration calls apply() before isValid().
        if(extractProfileId() == ProfileId.BETA) {
            if(extractServerType() == ServerType.SAAS) {
                configuration.serverURL = "https://beta.norvavo.com";
            }
            configuration.betaEnabled = true;
        }
    }

    @Override
    public boolean isValid() {
        boolean isValid = false;
        if(TextUtils.isEmpty(configuration.apiKey)) return isValid;

        // Example: "1gabcg0g2gXYZ" splits into [1, abc, 0, 2, XYZ], giving version 1, profile BETA
        // and server SAAS, so only the checksum check remains.
        if(extractVersion() == 1) {
            profileId = extractProfileId();
            if(profileId != ProfileId.UNKNOWN) {
                serverType = extractServerType();
                if(serverType != ServerType.UNKNOWN) {
                    // An on-premise key whose serverURL is still the Configuration default is
                    // rejected with a log entry, and the checksum is not checked.
                    if(serverType == ServerType.ON_PREMISE
                        && "https://sdk.norvavo.com".equals(configuration.serverURL)) {
                        LibLog.e("APPLAUSE", "ON_PREMISE key type requires setting server url");
                    } else {
                        String checksum = extractChecksum();
                        isValid = validateChecksum(configuration.apiKey, checksum);
                    }
                }
            }
        }
        return isValid;
    }

    boolean validateChecksum(String appKey, String checksum) {
        boolean isChecksumValid = false;
        if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(checksum)) {
            // Removes the checksum text from the key, so for the example above the checksumAdler32
            // value is computed over "1gabcg0g2g", separators included.
            String appKyeWithoutChecksum = appKey.replace(checksum, "");
            isChecksumValid = checksum.equals(checksumAdler32(appKyeWithoutChecksum));
        }
        return isChecksumValid;
    }

    public String[] split() {
        // A null key yields no parts, so each extract method returns its fallback.
        return configuration.apiKey==null?new String[0]: configuration.apiKey.split(NEW_KEYS_SEPARATOR);
    }

    int extractVersion() {
        int version = -1;
        String[] parts = split();
        if (parts.length == 5) {
            try {
                version = Integer.parseInt(parts[0]);
            } catch (NumberFormatException ignored) {}
        }
        return version;
    }

    String extractAppKey() {
        String[] parts = split();
        if (parts.length != 5) {
            return null;
        }
        return parts[1];
    }

    ServerType extractServerType() {
        String[] parts = split();
        if (parts.length != 5) {
            return ServerType.UNKNOWN;
        }
        return ServerType.fromString(parts[2]);
    }

    ProfileId extractProfileId() {
        String[] parts = split();
        if (parts.length != 5) {
            return ProfileId.UNKNOWN;
        }
        return ProfileId.fromString(parts[3]);
    }

    String extractChecksum() {
        String[] parts = split();
        if (parts.length != 5) {
            return null;
        }
        return parts[4];
    }
}
