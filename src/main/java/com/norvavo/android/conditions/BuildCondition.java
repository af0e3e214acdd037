/*
 * Tracks how many times the app has launched and whether its version number changed since the last
 * run, persisting both in private SharedPreferences. The constructor runs acquire and then builds
 * the JSON once, so each instance created advances the stored launch count by one. asTree rebuilds
 * from the fields on every call.
 */
package com.norvavo.android.conditions;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvavo.android.common.Tree;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.model.Version;

import com.google.inject.Inject;

import org.json.JSONObject;

/**
 * Info for previous builds
 */
public class BuildCondition extends Condition implements ConditionModel {

    int launch_count = 0;
    /**
     * -1 means no version change was seen, and in that case changed_from is left out of both
     * outputs.
     */
    int changed_from = -1;
    JSONObject jsonObject = new JSONObject();
    private final SharedPreferences sharedPreferences;

    @Inject
    public BuildCondition(Context context) {
        super(context);
        sharedPreferences = context.getSharedPreferences("ApplauseBuildCondition", Context.MODE_PRIVATE);
        acquire();
        buildJson();
    }

    private void buildJson(){
        JsonUtils.safePut(jsonObject, "launch_count", this.launch_count);
        JsonUtils.safePut(jsonObject, "installation", (this.launch_count == 1));
        if (this.changed_from != -1) JsonUtils.safePut(jsonObject, "changed_from", this.changed_from);
    }

    @Override
    public Tree asTree() {
        Tree tree = new Tree();
        tree.setValue("launch_count", this.launch_count);
        tree.setValue("installation", (this.launch_count == 1));
        if (this.changed_from != -1) tree.setValue("changed_from", this.changed_from);
        return tree;
    }

    /**
     * A missing stored version defaults to the current one, so a first run reports no change. For
     * example, stored count 4, stored version 5 and current version 6 give launch_count 5 and
     * changed_from 5, and store 5 and 6; the next launch sees no change. A count of 1 marks
     * installation.
     */
    @Override
    public void acquire() {
        this.launch_count = sharedPreferences.getInt("launchCount", 0);
        int currentVersion = AppInjector.getInstance(Version.class).getNumber();
        int prevVersion = sharedPreferences.getInt("prevVersion", currentVersion);
        if (!(prevVersion == currentVersion)) this.changed_from = prevVersion;
        this.launch_count++;

        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt("launchCount", this.launch_count);
        editor.putInt("prevVersion", currentVersion);
        editor.commit();
    }

    @Override
    public JSONObject toJson() {
        return this.jsonObject;
    }

}
