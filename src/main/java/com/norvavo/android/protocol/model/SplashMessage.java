package com.norvavo.android.protocol.model;

import com.norvavo.android.protocol.JsonModel;
import com.norvavo.android.protocol.JsonUtils;

import org.json.JSONObject;

/**
 * Welcome text sent with the identify response. The hash tells whether this text was already
 * shown on the device. Neither field is ever null: a missing message gives empty strings, which
 * shows nothing.
 */
public class SplashMessage implements JsonModel {
    public final String message;
    public final String hash;

    public SplashMessage(String message, String hash) {
        this.message = message == null ? "" : message;
        this.hash = hash == null ? "" : hash;
    }

    public static SplashMessage fromJSONObject(JSONObject json) {
        if (json == null) {
            return new SplashMessage("", "");
        }
        return new SplashMessage(json.optString("message", ""), json.optString("hash", ""));
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "message", message);
        JsonUtils.safePut(json, "hash", hash);
        return json;
    }

    @Override
    public String toString() {
        return "SplashMessage{message='" + message + "', hash='" + hash + "'}";
    }
}
