package com.norvavo.android.protocol.model;

import android.content.Context;

import com.norvavo.android.BuildConfig;
import com.norvavo.android.R;
import com.norvavo.android.protocol.JsonModel;
import com.norvavo.android.protocol.JsonUtils;

import com.google.inject.Inject;

import org.json.JSONObject;

/**
 * A version as a readable name and a number that grows with each build, for the application
 * (versionName / versionCode) or for this library.
 */
public class Version implements JsonModel {
    private final String name;
    private final int number;

    public Version(String name, int number) {
        this.name = name;
        this.number = number;
    }

    /**
     * The library's own version, which the injector hands out for Version: its name from the
     * applause_library_version string and its number from the build.
     */
    @Inject
    public Version(Context context) {
        this(context.getString(R.string.applause_library_version), BuildConfig.VERSION_CODE);
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "name", name);
        JsonUtils.safePut(json, "number", number);
        return json;
    }
}
