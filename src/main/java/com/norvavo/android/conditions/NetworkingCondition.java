/*
 * Describes the device's network interfaces (Wi-Fi, Bluetooth and the active connection) as a Tree
 * and a JSON object. All data is gathered once in the constructor, and asTree and toJson only
 * return what was collected then. Each part is checked against its own permission and skipped when
 * that permission is missing. In QA mode, Wi-Fi and Bluetooth carry the full tree and JSON of
 * their own condition classes; in other modes each is only marked true.
 */
package com.norvavo.android.conditions;

import static com.norvavo.android.protocol.JsonUtils.safePut;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norvavo.android.Applause;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.JsonModel;

import com.google.inject.Inject;

import java.util.Locale;

import org.json.JSONObject;

public class NetworkingCondition extends Condition implements JsonModel {

    private static final String TAG = NetworkingCondition.class.getSimpleName();

    @Inject
    Configuration configuration;
    @Inject
    ManifestProvider manifestProvider;

    private Tree resultTree;
    private ConnectivityManager connectivityManager;

    JSONObject jsonObject = new JSONObject();
    JSONObject interfacesJson = new JSONObject();

    public NetworkingCondition(Context context) {
        super(context);
        this.resultTree = new Tree();
        this.jsonObject = new JSONObject();
        // Members are injected before the fetch, which reads manifestProvider and configuration.
        AppInjector.injectMembers(this);
        connectivityManager = AppInjector.getInstance(ConnectivityManager.class);
        fetchNetworkingConditionInfo();
        // The interfaces object is attached after fetching and is attached even when neither
        // interface was recorded.
        safePut(jsonObject, "interfaces", interfacesJson);
    }

    @Override
    public Tree asTree() {
        return resultTree;
    }

    void fetchNetworkingConditionInfo() {
        fetchWifiInterfaceInfo();
        fetchBluetoothInterfaceInfo();
        fetchActiveInterface();
    }

    void fetchWifiInterfaceInfo() {
        if (manifestProvider.hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
            if (configuration.mode == Applause.Mode.QA) {
                final WifiNetworkingCondition wnc = AppInjector.getInstance(WifiNetworkingCondition.class);
                resultTree.attachTree("interfaces/wifi", wnc.asTree());
                safePut(interfacesJson, "wifi", wnc.toJson());
            } else {
                resultTree.setValue("interfaces/wifi", true);
                safePut(interfacesJson, "wifi", true);
            }
        } else {
            LibLog.w(TAG, "Permission denied for reading network state (ACCESS_WIFI_STATE)");
        }
    }

    void fetchBluetoothInterfaceInfo() {
        // Bluetooth needs both the BLUETOOTH permission and a non-null adapter from the injector,
        // and the warning below is logged when either one is missing.
        if (manifestProvider.hasPermission(Manifest.permission.BLUETOOTH)
                && AppInjector.getInstance(BluetoothAdapter.class) != null) {
            BluetoothNetworkingCondition bnc = AppInjector.getInstance(BluetoothNetworkingCondition.class);
            // acquire runs before the Bluetooth condition's tree or JSON is read.
            bnc.acquire();
            if (configuration.mode == Applause.Mode.QA) {
                resultTree.attachTree("interfaces/bluetooth", bnc.asTree());
                safePut(interfacesJson, "bluetooth", bnc.toJson());
            } else {
                resultTree.setValue("interfaces/bluetooth", true);
                safePut(interfacesJson, "bluetooth", true);
            }
        } else {
            LibLog.w(TAG, "Permission denied for reading Bluetooth (BLUETOOTH)");
        }
    }

    void fetchActiveInterface() {
        // Without ACCESS_NETWORK_STATE the active interface is skipped with no warning, unlike the
        // Wi-Fi and Bluetooth checks.
        if (manifestProvider.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            // No active network yields no info
            if (netInfo != null) {
                // The type name is lowercased with Locale.US so the value does not depend on the
                // device locale, e.g. "WIFI" becomes "wifi".
                resultTree.setValue("active-interface", netInfo.getTypeName().toLowerCase(Locale.US));
                safePut(jsonObject, "active-interface", netInfo.getTypeName().toLowerCase(Locale.US));
            }
        }
    }

    @Override
    public JSONObject toJson() {
        return jsonObject;
    }
}
