/*
 * Records Wi-Fi details from an injected WifiManager and ConnectivityManager into a Tree and a
 * JSONObject with matching keys. The constructor gathers everything once, recording the MAC
 * address first. If connectivity reports Wi-Fi connected, it adds DHCP addresses and the current
 * link's medium data. When a saved network matches the SSID, it adds a security summary built from
 * that configuration's allowed algorithms, protocols and key managements. The medium values share
 * the mediumJson field, so the security line ends up beside SSID and signal level.
 */
package com.norvavo.android.conditions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.norvavo.android.common.Tree;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.util.Strings;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Gets current Wifi network information.
 */
public class WifiNetworkingCondition extends Condition {

    private static final String TAG = WifiNetworkingCondition.class.getSimpleName();

    JSONObject jsonObject = new JSONObject();
    /**
     * Shared by fetchWifiMediumInfo and fetchWifiSecurityInfo so both write into one medium
     * object.
     */
    JSONObject mediumJson = new JSONObject();

    ConnectivityManager connectivityManager;
    WifiManager wifiManager;
    private Tree resultTree;

    /**
     * Both managers arrive through the injector and are stored before fetchWifiConditionInfo runs,
     * since it uses both.
     */
    @Inject
    public WifiNetworkingCondition(Context context, WifiManager wifiManager, ConnectivityManager connectivityManager) {
        super(context);
        this.connectivityManager = connectivityManager;
        this.wifiManager = wifiManager;
        resultTree = new Tree();
        jsonObject = new JSONObject();
        fetchWifiConditionInfo();
    }

    @Override
    public Tree asTree() {
        return resultTree;
    }

    public JSONObject toJson() {
        return jsonObject;
    }

    /**
     * The MAC address is recorded in every case. IP, medium and security are recorded only while
     * Wi-Fi is connected; a device without Wi-Fi has no network info for it.
     */
    private void fetchWifiConditionInfo() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        fetchMacAddress(wifiInfo);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            fetchConnectedNetworkInfo(wifiInfo);
        }
    }

    private void fetchMacAddress(WifiInfo wifiInfo) {
        resultTree.setValue("mac", wifiInfo.getMacAddress());
        JsonUtils.safePut(jsonObject, "mac", wifiInfo.getMacAddress());
    }

    private void fetchConnectedNetworkInfo(WifiInfo wifiInfo) {
        fetchDhcpInfo();
        String ssid = fetchWifiMediumInfo(wifiInfo);
        WifiConfiguration wifiConfiguration = fetchWifiConfiguration(ssid);
        if (wifiConfiguration != null) {
            fetchWifiSecurityInfo(wifiConfiguration);
        }
    }

    /**
     * DhcpInfo holds addresses as ints; Formatter.formatIpAddress reads the lowest byte first, so
     * 0x0100A8C0 becomes 192.168.0.1.
     */
    private void fetchDhcpInfo() {
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        resultTree.setValue("ip", Formatter.formatIpAddress(dhcpInfo.ipAddress));
        resultTree.setValue("netmask", Formatter.formatIpAddress(dhcpInfo.netmask));
        resultTree.setValue("gateway", Formatter.formatIpAddress(dhcpInfo.gateway));
        JsonUtils.safePut(jsonObject, "ip", Formatter.formatIpAddress(dhcpInfo.ipAddress));
        JsonUtils.safePut(jsonObject, "netmask", Formatter.formatIpAddress(dhcpInfo.netmask));
        JsonUtils.safePut(jsonObject, "gateway", Formatter.formatIpAddress(dhcpInfo.gateway));
    }

    private String fetchWifiMediumInfo(WifiInfo wifiInfo) {
        String ssid = wifiInfo.getSSID();
        // Appends the unit constant to the link speed, e.g. 54 becomes "54Mbps".
        String dataRateWithUnits = Integer.toString(wifiInfo.getLinkSpeed()) + WifiInfo.LINK_SPEED_UNITS;
        resultTree.setValue("medium/ssid", ssid);
        resultTree.setValue("medium/bssid", wifiInfo.getBSSID());
        resultTree.setValue("medium/hidden", wifiInfo.getHiddenSSID());
        // The signal level is the RSSI in dBm, usually a negative number such as -60.
        resultTree.setValue("medium/signal-level", wifiInfo.getRssi());
        resultTree.setValue("medium/data-rate", dataRateWithUnits);
        JsonUtils.safePut(jsonObject, "medium", mediumJson);
        JsonUtils.safePut(mediumJson, "ssid", ssid);
        JsonUtils.safePut(mediumJson, "bssid", wifiInfo.getBSSID());
        JsonUtils.safePut(mediumJson, "hidden", wifiInfo.getHiddenSSID());
        JsonUtils.safePut(mediumJson, "signal-level", wifiInfo.getRssi());
        JsonUtils.safePut(mediumJson, "data-rate", dataRateWithUnits);
        return ssid;
    }

    /**
     * Finds the saved network for the current SSID. Saved SSIDs are usually held in double quotes,
     * so both MyNet and "MyNet" match. The first match wins, and null is returned when none
     * matches or the list is null.
     */
    private WifiConfiguration fetchWifiConfiguration(String ssid) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration wc : configuredNetworks) {
                if (wc.SSID.equals(ssid) || wc.SSID.equals("\"" + ssid + "\"")) {
                    return wc;
                }
            }
        }
        return null;
    }

    /**
     * Writes security only when the formatted text is non-empty, and re-attaches mediumJson under
     * medium so the object is present in jsonObject.
     */
    private void fetchWifiSecurityInfo(WifiConfiguration wifiConfiguration) {
        String[] algos = fetchAuthAlgorithms(wifiConfiguration);
        String[] protos = fetchProtocols(wifiConfiguration);
        String[] keyMans = fetchKeyManagements(wifiConfiguration);

        String security = formatWifiSecurityInfo(algos, protos, keyMans);

        if (!Strings.isEmptyString(security)) {
            JsonUtils.safePut(jsonObject, "medium", mediumJson);
            resultTree.setValue("medium/security", security);
            JsonUtils.safePut(mediumJson, "security", security);
        }
    }

    /**
     * Each label is picked with the constant's value as index, so the array order must follow
     * AuthAlgorithm: OPEN 0, SHARED 1, LEAP 2.
     */
    private String[] fetchAuthAlgorithms(WifiConfiguration wifiConfiguration) {
        String[] AUTH_ALGOS = {"OPEN", "SHARED", "LEAP"};
        List<String> algorithms = new ArrayList<String>();
        if (wifiConfiguration.allowedAuthAlgorithms.get(AuthAlgorithm.OPEN)) {
            algorithms.add(AUTH_ALGOS[AuthAlgorithm.OPEN]);
        }
        if (wifiConfiguration.allowedAuthAlgorithms.get(AuthAlgorithm.SHARED)) {
            algorithms.add(AUTH_ALGOS[AuthAlgorithm.SHARED]);
        }
        if (wifiConfiguration.allowedAuthAlgorithms.get(AuthAlgorithm.LEAP)) {
            algorithms.add(AUTH_ALGOS[AuthAlgorithm.LEAP]);
        }
        return algorithms.toArray(new String[algorithms.size()]);
    }

    /**
     * Indexed the same way, with Protocol.WPA at 0 and Protocol.RSN at 1; RSN is labelled WPA2.
     */
    private String[] fetchProtocols(WifiConfiguration wifiConfiguration) {
        String[] PROTOS = {"WPA","WPA2"};

        List<String> protocols = new ArrayList<String>();
        if (wifiConfiguration.allowedProtocols.get(Protocol.WPA)) {
            protocols.add(PROTOS[Protocol.WPA]);
        }
        if (wifiConfiguration.allowedProtocols.get(Protocol.RSN)) {
            protocols.add(PROTOS[Protocol.RSN]);
        }
        return protocols.toArray(new String[protocols.size()]);
    }

    /**
     * Indexed by KeyMgmt values NONE 0, WPA_PSK 1, WPA_EAP 2, IEEE8021X 3. The checks run in the
     * order EAP, PSK, 802.1X, none, and that order sets the output order.
     */
    private String[] fetchKeyManagements(WifiConfiguration wifiConfiguration) {
        String[] KEYMANS = {
                "no key man.",
                "WPA-PSK",
                "WPA-EAP",
                "IEEE 802.1X"
        };

        List<String> keyMgts = new ArrayList<String> ();
        if (wifiConfiguration.allowedKeyManagement.get(KeyMgmt.WPA_EAP)) {
            keyMgts.add(KEYMANS[KeyMgmt.WPA_EAP]);
        }
        if (wifiConfiguration.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
            keyMgts.add(KEYMANS[KeyMgmt.WPA_PSK]);
        }
        if (wifiConfiguration.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
            keyMgts.add(KEYMANS[KeyMgmt.IEEE8021X]);
        }
        if (wifiConfiguration.allowedKeyManagement.get(KeyMgmt.NONE)) {
            keyMgts.add(KEYMANS[KeyMgmt.NONE]);
        }
        return keyMgts.toArray(new String[keyMgts.size()]);
    }

    /**
     * Joins algorithms and protocols with slashes. Key managements are added in parentheses,
     * joined by " or ", only when any exist, and the parts are separated by spaces. For example,
     * OPEN, WPA plus WPA2, and WPA-PSK give "OPEN WPA/WPA2 (WPA-PSK)".
     */
    private String formatWifiSecurityInfo(String[] algos, String[] protos, String[] keyMans) {
        List<String> securityDesc = new ArrayList<String>();
        securityDesc.add(Strings.join(algos, "/"));
        securityDesc.add(Strings.join(protos, "/"));
        if (keyMans.length > 0) {
            securityDesc.add("(" + Strings.join(keyMans, " or ") + ")");
        }
        return Strings.join(securityDesc, " ");
    }

}
