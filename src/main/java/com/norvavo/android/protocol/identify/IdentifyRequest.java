/*
 * Builds the JSON body of an identify request from the injected configuration, app info and
 * library version plus the device's condition, returned as a string by toJson.
 */
package com.norvavo.android.protocol.identify;

import android.content.Context;

import com.norvavo.android.Applause;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.conditions.Condition;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.Request;
import com.norvavo.android.protocol.model.Version;

import com.google.inject.Inject;

import org.json.JSONObject;

public class IdentifyRequest implements Request {
    @Inject Context context;
    @Inject Configuration configuration;
    @Inject AppInfo appInfo;
    @Inject Version version;

    @Override
    public String toJson() {
        JSONObject root = new JSONObject();
        // The key is taken from configuration here, while LoginRequest takes it from appInfo.
        JsonUtils.safePut(root, "application_key", configuration.apiKey);
        JsonUtils.safePut(root, "library_version", version.toJson());
        JsonUtils.safePut(root, "application_version", appInfo.getVersion().toJson());
        // Any mode other than QA, including null, is sent as MARKET_MODE.
        JsonUtils.safePut(root, "mode", configuration.mode == Applause.Mode.QA ? "QA_MODE" : "MARKET_MODE");
        JsonUtils.safePut(root, "initial_condition", Condition.getFullCondition(context));
        return root.toString();
    }
}
