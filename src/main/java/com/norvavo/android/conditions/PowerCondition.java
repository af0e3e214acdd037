/*
 * Reports the charging state and battery level from a battery-changed intent as a Tree and a JSON
 * object. The intent is either passed in, checked and parsed at once, or fetched on the first
 * asTree or acquire call as the sticky broadcast returned by registerReceiver with a null
 * receiver. Once stored, the intent is kept, so later calls parse the same snapshot again. Parsing
 * only happens on ECLAIR or newer; on older versions the tree and JSON stay empty.
 */
package com.norvavo.android.conditions;

import static com.norvavo.android.protocol.JsonUtils.safePut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.norvavo.android.common.Tree;
import com.norvavo.android.device.DeviceUtils;

import org.json.JSONObject;

public class PowerCondition extends Condition implements ConditionModel {

    private Intent batteryIntent = null;
    private Tree resultTree;
    JSONObject powerJson;

    public PowerCondition(Context context) {
        super(context);
        this.powerJson = new JSONObject();
        this.resultTree = new Tree();
    }

    public PowerCondition(Context context, Intent batteryIntent) {
        // The plain constructor runs first, so the tree and JSON exist before parsing fills them.
        this(context);
        if (batteryIntent == null) {
            throw new IllegalArgumentException("Intent must not be null.");
        }

        if (!batteryIntent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            throw new IllegalArgumentException(
                    "Invalid intent action (should be android.intent.action.BATTERY_CHANGED)");
        }

        this.batteryIntent = batteryIntent;
        parseBatteryIntent();
    }

    @Override
    public Tree asTree() {
        acquire();
        return resultTree;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void parseBatteryIntent() {
        if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR)) {
            final int stateScale = batteryIntent
                    .getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            final int stateLevel = batteryIntent.getIntExtra(
                    BatteryManager.EXTRA_LEVEL, 0);

            final String powerState;
            // EXTRA_PLUGGED defaults to -1, so a missing extra gives a null state. A value of 0
            // means unplugged, and any other value means a power source is attached.
            switch (batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
                case -1:
                    powerState = null;
                    break;
                case 0:
                    powerState = "battery";
                    break;
                default:
                    // Being plugged in counts as charging only while the level is below a positive
                    // scale, e.g. level 80 of scale 100 gives charging, 100 of 100 gives charged,
                    // and a scale of 0 always gives charged.
                    if (stateScale > 0 && stateLevel < stateScale) {
                        powerState = "charging";
                    } else {
                        powerState = "charged";
                    }
                    break;
            }

            resultTree.setValue("state", powerState);
            safePut(powerJson, "state", powerState);
            // A missing EXTRA_PRESENT is taken to mean that a battery is there.
            boolean batteryPresent = batteryIntent.getBooleanExtra(
                    BatteryManager.EXTRA_PRESENT, true);
            if (batteryPresent) {
                float batteryLevel;
                JSONObject batteryJson = new JSONObject();
                // The level becomes a percentage, e.g. 45 of scale 50 gives 45 / 50 * 100 = 90.0.
                // Without a positive scale the raw level is reported as it is.
                if (stateScale > 0) {
                    batteryLevel = stateLevel / (float) stateScale * 100.0f;
                } else {
                    batteryLevel = stateLevel;
                }
                resultTree.setValue("battery/level", batteryLevel);
                safePut(powerJson, "battery", batteryJson);
                safePut(batteryJson, "level", batteryLevel);
            }
        }
    }

    @SuppressWarnings("JavaDoc")
    @Override
    public void acquire() {
        // The sticky battery intent is looked up only when none is stored yet. If the system
        // returns none, nothing is parsed and the tree stays as it was.
        if (batteryIntent == null) {
            batteryIntent = getContext().registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        if (batteryIntent != null) {
            parseBatteryIntent();
        }
    }


    @Override
    public JSONObject toJson() {
        // This object is filled only once an intent has been parsed, either by the intent
        // constructor or by asTree or acquire.
        return powerJson;
    }
}
