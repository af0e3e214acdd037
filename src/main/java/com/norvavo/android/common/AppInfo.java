package com.norvavo.android.common;

import com.norvavo.android.protocol.model.Version;

/**
 * The host application as the SDK reports it: its label, its version and the key it started the
 * SDK with.
 */
public class AppInfo {
  private final String name;
  private final Version version;
  private final String apiKey;

  public AppInfo(String name, Version version, String apiKey) {
    this.name = name;
    this.version = version;
    this.apiKey = apiKey;
  }

  public Version getVersion() {
    return version;
  }

  public String getApiKey() {
    return apiKey;
  }

  /**
   * The label followed by the version name, e.g. "VelsaVio 1.0"; just the label when the version
   * has no name.
   */
  public String getFullName() {
    String versionName = version == null ? null : version.getName();
    if (versionName == null || versionName.length() == 0) {
      return name;
    }
    return name + " " + versionName;
  }
}
