package com.norvavo.android.session;

import com.norvavo.android.protocol.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A test cycle the session's reports belong to. Id -1 with an empty name stands for no cycle.
 */
public class TestCycle {
    public static final String ID_KEY = "id";
    public static final String NAME_KEY = "name";

    private static final int NO_ID = -1;

    private final int id;
    private final String name;

    public TestCycle(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * No cycle: id -1 and an empty name.
     */
    public static TestCycle getDefault() {
        return new TestCycle(NO_ID, "");
    }

    /**
     * Reads {"id": 12, "name": "Beta"}. Null gives the default; a missing id gives -1 and a
     * missing name "".
     */
    public static TestCycle fromJson(JSONObject json) {
        if (json == null) {
            return getDefault();
        }
        return new TestCycle(json.optInt(ID_KEY, NO_ID), json.optString(NAME_KEY, ""));
    }

    /**
     * One cycle per object of the array, skipping entries that are not objects. Null gives an
     * empty list.
     */
    public static List<TestCycle> fromJsonArray(JSONArray array) {
        List<TestCycle> cycles = new ArrayList<TestCycle>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    cycles.add(fromJson(json));
                }
            }
        }
        return cycles;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, ID_KEY, id);
        JsonUtils.safePut(json, NAME_KEY, name);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TestCycle that = (TestCycle) o;

        if (id != that.id) return false;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TestCycle{id=" + id + ", name='" + name + "'}";
    }
}
