/*
 * Parses, defaults and serialises logging settings: whether to log on emulators, a minimum log
 * level, and which device-condition sections are enabled. fromJSONObject turns a server object
 * into an instance and falls back to getDefault when given null. toJson writes the same three keys
 * that fromJSONObject reads. isLevelAtLeast compares levels by their enum ordinal.
 */
package com.norvavo.android.protocol.model;

import com.norvavo.android.util.Protocol;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logging settings and the set of enabled condition sections.
 */
public class ConditionFilters {

    /**
     * Each constant carries its key in the condition_filter object; NETWORK's key is "networking",
     * not its constant name.
     */
    public static enum Filter {
        /**
         * Screen configuration section
         */
        SCREEN("screen"),
        /**
         * Power related section
         */
        POWER("power"),
        /**
         * Location section
         */
        LOCATION("location"),
        /**
         * Networking section
         */
        NETWORK("networking"),
        /**
         * Telephony section
         */
        TELEPHONY("telephony"),
        /**
         * System section
         */
        SYSTEM("system"),
        /**
         * Custom section
         */
        CUSTOM("custom");

        private String jsonKey;

        private Filter(String key) {
            this.jsonKey = key;
        }

        public String getKey() {
            return jsonKey;
        }
    }

    public final static String TAG = ConditionFilters.class.getSimpleName();
    /**
     * Used both when log_emulator is absent from the server object and in getDefault.
     */
    private static final boolean DEFAULT_LOG_EMULATOR = true;

    boolean logEmulator;
    Protocol.MC.LogLevel logLevel;
    /**
     * When built by parseFilters or getDefault this is a LinkedHashSet, iterating in enum
     * declaration order or insertion order respectively.
     */
    Set<Filter> conditionFilter;

    /**
     * The set is stored as given without copying, so later changes to the caller's set show up
     * here and through getConditionFilter.
     */
    public ConditionFilters(boolean logEmulator, Protocol.MC.LogLevel logLevel, Set<Filter> conditionFilter) {
        this.logEmulator = logEmulator;
        this.logLevel = logLevel;
        this.conditionFilter = conditionFilter;
    }

    public static ConditionFilters fromJSONObject(JSONObject jsonConf) {
        ConditionFilters filters;
        if (jsonConf == null) {
            filters = getDefault();
        }
        else {
            boolean logEmulator = jsonConf.optBoolean("log_emulator", DEFAULT_LOG_EMULATOR);
            // When logging_level is absent, null is passed to fromString, which decides the
            // resulting level.
            Protocol.MC.LogLevel logLevel = Protocol.MC.LogLevel.fromString(jsonConf.optString("logging_level", null));
            // A missing condition_filter yields an empty set, not the default sections.
            Set<Filter> condition_filter = parseFilters(jsonConf.optJSONObject("condition_filter"));
            filters = new ConditionFilters(logEmulator, logLevel, condition_filter);
        }
        return filters;
    }

    /**
     * Walks every Filter in declaration order and keeps those whose key reads as true; keys that
     * are absent or not true are dropped, and unknown keys are ignored. Example:
     * {"screen":true,"custom":false,"foo":true} gives [SCREEN].
     */
    static Set<Filter> parseFilters(JSONObject jsonObject) {
        Set<Filter> filterSet = new LinkedHashSet<Filter>();
        if (jsonObject != null) {
            Filter[] filters = Filter.values();
            for (Filter filter : filters) {
                boolean validFilter = jsonObject.optBoolean(filter.getKey(), false);
                if (validFilter) {
                    filterSet.add(filter);
                }
            }
        }
        return filterSet;
    }

    /**
     * Enables the screen, location and networking sections at INFO level, with emulator logging
     * on.
     */
    public static ConditionFilters getDefault() {
        Set<Filter> filterSet = new LinkedHashSet<Filter>();
        filterSet.add(Filter.SCREEN);
        filterSet.add(Filter.LOCATION);
        filterSet.add(Filter.NETWORK);
        return new ConditionFilters(DEFAULT_LOG_EMULATOR, Protocol.MC.LogLevel.INFO, filterSet);
    }

    /**
     * True when level's constant has an ordinal at or below ref's. Example: with ref INFO, INFO
     * itself or any constant declared before it returns true, and any constant declared after it
     * returns false.
     */
    public static boolean isLevelAtLeast(String level, Protocol.MC.LogLevel ref) {
        return Protocol.MC.LogLevel.fromString(level).ordinal() <= ref.ordinal();
    }

    public Protocol.MC.LogLevel getMinLogLevel() {
        return this.logLevel;
    }

    public Set<Filter> getConditionFilter() {
        return conditionFilter;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("log_emulator", logEmulator);
            // Writes the constant's level field, not its name; a null logLevel throws
            // NullPointerException here, which the JSONException catch below does not handle.
            jsonObject.put("logging_level", logLevel.level);
            JSONObject conditions = new JSONObject();
            // Only enabled sections are written, each as true, so disabled ones are absent rather
            // than false; parseFilters treats an absent key as disabled.
            for (Filter filter : this.conditionFilter) {
                conditions.put(filter.getKey(), true);
            }
            jsonObject.put("condition_filter", conditions);
        } catch (JSONException e) {
            //do nothing
        }
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance can compare equal, unlike LoginResponse.equals,
        // which requires the exact same class.
        if (!(o instanceof ConditionFilters)) return false;

        ConditionFilters that = (ConditionFilters) o;

        if (logEmulator != that.logEmulator) return false;
        if (conditionFilter != null ? !conditionFilter.equals(that.conditionFilter) : that.conditionFilter != null)
            return false;
        if (logLevel != null ? !logLevel.equals(that.logLevel) : that.logLevel != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (logEmulator ? 1 : 0);
        result = 31 * result + (logLevel != null ? logLevel.hashCode() : 0);
        result = 31 * result + (conditionFilter != null ? conditionFilter.hashCode() : 0);
        return result;
    }
}
