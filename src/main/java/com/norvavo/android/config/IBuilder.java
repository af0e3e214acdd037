package com.norvavo.android.config;

import com.norvavo.android.Applause;

/**
 * Fluent setup of a {@link Configuration}: each with* call sets one field and returns the builder,
 * and build() gives the configuration with its application key applied.
 */
public interface IBuilder {
    Configuration build();

    IBuilder withUTestEnabled(boolean withUtest);

    IBuilder withAPIKey(String apiKey);

    /**
     * The key from a string resource.
     */
    IBuilder withAPIKey(int apiKeyId);

    IBuilder withMode(Applause.Mode mode);

    IBuilder withReportOnShakeEnabled(boolean enabled);

    IBuilder withDefaultUser(String defaultUser);

    IBuilder withServerURL(String serverURL);
}
