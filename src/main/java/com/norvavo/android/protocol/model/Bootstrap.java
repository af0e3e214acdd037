package com.norvavo.android.protocol.model;

import com.norvavo.android.protocol.JsonModel;
import com.norvavo.android.protocol.JsonUtils;

import org.json.JSONObject;

/**
 * Session settings the server sends with a successful login: whether the session may log and
 * the logging and condition filters. Sessions start with the default until a login answers.
 */
public class Bootstrap implements JsonModel {
    public Permission permission;
    ConditionFilters configuration;

    public Bootstrap(Permission permission, ConditionFilters configuration) {
        this.permission = permission;
        this.configuration = configuration;
    }

    /**
     * Logging allowed, with the default condition filters.
     */
    public static Bootstrap getDefault() {
        return new Bootstrap(Permission.LOG, ConditionFilters.getDefault());
    }

    /**
     * A null object gives the default. A missing permission gives LOG and a missing configuration
     * the default filters.
     */
    public static Bootstrap fromJSONObject(JSONObject json) {
        if (json == null) {
            return getDefault();
        }
        return new Bootstrap(Permission.fromString(json.optString("permission", null)),
                ConditionFilters.fromJSONObject(json.optJSONObject("configuration")));
    }

    public ConditionFilters getConfiguration() {
        return configuration;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "permission", permission.name());
        JsonUtils.safePut(json, "configuration", configuration.toJson());
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Bootstrap that = (Bootstrap) o;

        if (permission != that.permission) return false;
        if (configuration != null ? !configuration.equals(that.configuration) : that.configuration != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = permission != null ? permission.hashCode() : 0;
        result = 31 * result + (configuration != null ? configuration.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Bootstrap{permission=" + permission + ", configuration="
                + (configuration != null ? configuration.toJson() : null) + '}';
    }
}
