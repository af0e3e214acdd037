/*
 * Builds the JSON body of a login request from the library and app versions, the mode, the API
 * key, the package name, an initial condition and a timestamp. The condition is either a JSON
 * string supplied earlier through setInitialCondition or, when none was set, one read from the
 * device while toJson runs.
 */
package com.norvavo.android.protocol.login;

import android.content.Context;

import com.norvavo.android.Applause;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.conditions.Condition;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.Request;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.util.Common;

import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest implements Request {
    @Inject Context context;
    @Inject Configuration configuration;
    @Inject AppInfo appInfo;
    @Inject Version version;

    String initialCondition;

    /**
     * Takes effect only if called before toJson; passing null brings back the condition read from
     * the device.
     */
    public void setInitialCondition(String initialCondition) {
        this.initialCondition = initialCondition;
    }

    @Override
    public String toJson() {
        JSONObject root = new JSONObject();
        JsonUtils.safePut(root, "library_version", version.toJson());
        JsonUtils.safePut(root, "mode", configuration.mode == Applause.Mode.QA ? "QA_MODE" : "MARKET_MODE");
        JsonUtils.safePut(root, "application_key", appInfo.getApiKey());
        // The app's package name is sent as the platform id.
        JsonUtils.safePut(root, "app_platform_id", context.getPackageName());
        JsonUtils.safePut(root, "application_version", appInfo.getVersion().toJson());
        if (initialCondition == null) {
            JsonUtils.safePut(root, "initial_condition", Condition.getFullCondition(context));
        } else {
            // Text that does not parse as a JSON object, such as "[1]" or "abc", is replaced by an
            // empty object, so the request is still built.
            try {
                JsonUtils.safePut(root, "initial_condition", new JSONObject(initialCondition));
            } catch (JSONException e) {
                JsonUtils.safePut(root, "initial_condition", new JSONObject());
            }
        }
        // Stamped at serialisation time, so each toJson call carries the time it ran.
        JsonUtils.safePut(root, "timestamp", Common.getCurrentTimestamp());
        return root.toString();
    }

}
