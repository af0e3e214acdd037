/*
 * Reads roaming, network type and SIM country from an injected TelephonyManager and records each
 * under a tree path and a matching key in telephonyJson. In QA mode it also records carrier name,
 * device ID, phone type and SIM state. For a ready SIM with READ_PHONE_STATE granted, it adds SIM
 * serial and provider. The constructor injects members before the first fetch because every step
 * uses telephonyManager and several branch on configuration.mode. acquire repeats the same
 * sequence into the same containers.
 */
package com.norvavo.android.conditions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.norvavo.android.Applause;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.protocol.JsonUtils;

import com.google.inject.Inject;

import org.json.JSONObject;

/**
 * Gets current telephony (e.g. GSM) network information.
 */
public class TelephonyCondition extends Condition implements ConditionModel {

    @Inject
    Configuration configuration;
    @Inject
    TelephonyManager telephonyManager;

    JSONObject telephonyJson = new JSONObject();
    protected Tree resultTree;

    public TelephonyCondition(Context context) {
        super(context);
        // Injection must precede fetchTelephonyInfo, which dereferences both configuration and
        // telephonyManager.
        AppInjector.injectMembers(this);
        resultTree = new Tree();
        fetchTelephonyInfo();
    }

    @Override
    public Tree asTree() { return resultTree; }

    protected void fetchTelephonyInfo() {
        fetchGeneralInfo();
        if (configuration.mode == Applause.Mode.QA) {
            fetchMedium();
        }
        fetchNetworkType();
        fetchSimCardInfo();
    }

    protected void fetchGeneralInfo() {
        // Carrier name and device ID are read only in QA mode; roaming below is recorded in every
        // mode.
        if (configuration.mode == Applause.Mode.QA) {
            resultTree.setValue("carrier", telephonyManager.getNetworkOperatorName());
            JsonUtils.safePut(telephonyJson, "carrier",telephonyManager.getNetworkOperatorName());
            resultTree.setValue("device-id", DeviceUtils.getDeviceId(getContext()));
            JsonUtils.safePut(telephonyJson, "device-id", DeviceUtils.getDeviceId(getContext()));
        }
        resultTree.setValue("roaming", telephonyManager.isNetworkRoaming());
        JsonUtils.safePut(telephonyJson, "roaming", telephonyManager.isNetworkRoaming());
    }

    /**
     * Maps the phone type to a label, and any value other than GSM or CDMA keeps its number, e.g.
     * "unidentified (0)". This label goes only into the tree, never into telephonyJson.
     */
    private void fetchMedium() {
        int phoneType = telephonyManager.getPhoneType();
        String medium;
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM:
                medium = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                medium = "CDMA";
                break;
            default:
                medium = "unidentified (" + phoneType + ")";
                break;
        }
        resultTree.setValue("medium", medium);
    }

    /**
     * Only the types listed below get names; any other ID, such as 10, is stored as "unidentified
     * (10)" so the raw value stays visible.
     */
    private void fetchNetworkType() {
        int networkTypeId = telephonyManager.getNetworkType();
        String networkType;
        switch (networkTypeId) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                networkType = "unknown";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkType = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkType = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkType = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkType = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkType = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkType = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkType = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkType = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkType = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkType = "LTE";
                break;
            default:
                networkType = "unidentified (" + networkTypeId + ")";
                break;
        }
        resultTree.setValue("network-type", networkType);
        JsonUtils.safePut(telephonyJson, "network-type", networkType);
    }

    /**
     * The sim object is attached first, so it is present in every mode; outside QA mode it holds
     * only country.
     */
    private void fetchSimCardInfo() {
        JSONObject simJson = new JSONObject();
        JsonUtils.safePut(telephonyJson, "sim", simJson);


        if (configuration.mode == Applause.Mode.QA) {
            // The ready-only reads depend on the state check, so fetchSimCardState must run first
            // and always records the state label.
            if (fetchSimCardState(simJson) == TelephonyManager.SIM_STATE_READY) {
                fetchReadySimCardInfo(simJson);
            }
        }
        resultTree.setValue("sim/country", telephonyManager.getSimCountryIso());
        JsonUtils.safePut(simJson, "country",telephonyManager.getSimCountryIso());
    }

    /**
     * Returns the raw state so the caller can compare it with SIM_STATE_READY, while only the
     * readable label is stored.
     */
    private int fetchSimCardState(JSONObject simJson) {
        int simCardState = telephonyManager.getSimState();
        String simState;
        switch (simCardState) {
            case TelephonyManager.SIM_STATE_UNKNOWN:
                simState = "unknown";
                break;
            case TelephonyManager.SIM_STATE_ABSENT:
                simState = "absent";
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                simState = "locked (PIN required)";
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                simState = "locked (PUK required)";
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                simState = "locked (network PIN required)";
                break;
            case TelephonyManager.SIM_STATE_READY:
                simState = "ready";
                break;
            default:
                simState = "unidentified (" + simCardState + ")";
                break;
        }
        resultTree.setValue("sim/state", simState);
        JsonUtils.safePut(simJson, "state", simState);

        return simCardState;
    }

    /**
     * Checks READ_PHONE_STATE for this app's own package through PackageManager; without the
     * grant, id and provider are not read or stored.
     */
    private void fetchReadySimCardInfo(JSONObject simJson) {
        PackageManager pm = getContext().getPackageManager();
        if (pm.checkPermission(Manifest.permission.READ_PHONE_STATE,
                getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            String simSerialNumber = telephonyManager.getSimSerialNumber();
            // Combines name and numeric operator code, e.g. "Example (12345)".
            String simOperator = telephonyManager.getSimOperatorName() + " (" + telephonyManager.getSimOperator() + ")";
            resultTree.setValue("sim/id", simSerialNumber);
            resultTree.setValue("sim/provider", simOperator);
            JsonUtils.safePut(simJson, "id", simSerialNumber);
            JsonUtils.safePut(simJson, "provider", simOperator);
        }
    }

    @Override
    public void acquire() {
        fetchTelephonyInfo();
    }

    @Override
    public JSONObject toJson() {
        return this.telephonyJson;
    }


}
