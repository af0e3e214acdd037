/*
 * Holds the SDK's start-up settings as public fields with defaults, filled through a constructor
 * or the Builder. The full constructor and Builder.build() both end by creating an ApplicationKey
 * for the finished settings and calling apply(). That call may rewrite serverURL and betaEnabled
 * from the API key, so those two fields are settled only after that step.
 */
package com.norvavo.android.config;

import android.content.Context;
import android.text.TextUtils;

import com.norvavo.android.Applause;
import com.norvavo.android.config.key.ApplicationKey;

public class Configuration {
    public boolean withUTest = true;
    public String apiKey = "BAD_API_KEY";
    public Applause.Mode mode = Applause.Mode.QA;
    public boolean reportOnShakeEnabled = true;
    public String defaultUser = null;
    public String serverURL = "https://sdk.norvavo.com";

    /**
     * Null until the full constructor or Builder.build() sets it; isValid() needs it to be set.
     */
    public ApplicationKey applicationKey;
    /**
     * Set to true only by the key's apply(), never by a builder method.
     */
    public boolean betaEnabled = false;


    public Configuration() {
    }

    /**
     * A null or empty key keeps the default, and applicationKey stays null on this path.
     */
    public Configuration(String apiKey) {
        if(!TextUtils.isEmpty(apiKey)) {
            this.apiKey = apiKey;
        }
    }

    public Configuration(boolean withUTest, String apiKey, Applause.Mode mode, boolean reportOnShakeEnabled, String defaultUser, String serverURL) {
        this.withUTest = withUTest;
        this.apiKey = apiKey;
        this.mode = mode;
        this.reportOnShakeEnabled = reportOnShakeEnabled;
        this.defaultUser = defaultUser;
        this.serverURL = serverURL;

        // Runs after every field is assigned, because the key reads apiKey and serverURL from this
        // object and apply() may overwrite serverURL.
        applicationKey = ApplicationKey.newInstance(this);
        applicationKey.apply();
    }

    public boolean isValid() {
        return applicationKey.isValid();
    }

    public static class Builder implements IBuilder {
        Configuration conf;
        Context context;

        public Builder(Context context) {
            this.context = context;
            conf = new Configuration();
        }

        @Override
        public Configuration build() {
            // Creating the key here, after all with... calls, means apply() sees the final apiKey,
            // and its result replaces an earlier withServerURL value.
            conf.applicationKey = ApplicationKey.newInstance(conf);
            conf.applicationKey.apply();
            return conf;
        }

        @Override
        public IBuilder withUTestEnabled(boolean withUtest) {
            conf.withUTest = withUtest;
            return this;
        }
        @Override
        public IBuilder withAPIKey(String apiKey) {
            conf.apiKey = apiKey;
            return this;
        }
        @Override
        public IBuilder withAPIKey(int apiKeyId) {
            // Resolves a string resource through the Context passed to the Builder constructor.
            conf.apiKey = context.getString(apiKeyId);
            return this;
        }
        @Override
        public IBuilder withMode(Applause.Mode mode) {
            conf.mode = mode;
            return this;
        }
        @Override
        public IBuilder withReportOnShakeEnabled(boolean enabled) {
            conf.reportOnShakeEnabled = enabled;
            return this;
        }
        @Override
        public IBuilder withDefaultUser(String defaultUser) {
            conf.defaultUser = defaultUser;
            return this;
        }
        @Override
        public IBuilder withServerURL(String serverURL) {
            conf.serverURL = serverURL;
            return this;
        }
    }

}
