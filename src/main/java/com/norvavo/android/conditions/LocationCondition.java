/*
 * Gathers the device's cell-tower location and last-known geographic location and turns them into
 * a Tree and a JSON object for a condition report. The context-only constructor reads both
 * locations from the injected telephony and location services when the object is built. The other
 * two constructors take one location as given and leave the other null. Nothing is formatted until
 * asTree runs formatLocations. Outside QA mode the cell location is left out and coordinates are
 * rounded to three decimals.
 */
package com.norvavo.android.conditions;

import static com.norvavo.android.protocol.JsonUtils.safePut;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.norvavo.android.Applause;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.JsonModel;
import com.norvavo.android.protocol.model.ConditionFilters;

import com.google.inject.Inject;

import java.util.List;

import org.json.JSONObject;

public class LocationCondition extends Condition implements JsonModel {

    private static final String TAG = LocationCondition.class.getSimpleName();

    Tree resultTree = new Tree();
    JSONObject jsonObject = new JSONObject();

    @Inject
    Configuration configuration;
    @Inject
    LocationManager locationManager;
    @Inject
    TelephonyManager telephonyManager;

    Location gpsLocation;
    CellLocation cellLocation;

    public LocationCondition(Context context) {
        super(context);
        // Injection must come before fetchLocations, which uses the injected telephony manager,
        // location manager and configuration.
        AppInjector.injectMembers(this);
        fetchLocations();
    }

    public LocationCondition(Context context, Location location) {
        super(context);
        this.gpsLocation = location;
        AppInjector.injectMembers(this);
    }

    public LocationCondition(Context context, CellLocation location) {
        super(context);
        this.cellLocation = location;
        AppInjector.injectMembers(this);
    }

    /**
     * Either location is skipped when null, so an instance built from a CellLocation only fills
     * the cell entry, and one built from a Location only fills the geo entry.
     */
    private void formatLocations() {
        if (cellLocation != null) {
            formatCellLocation(this.cellLocation);
        }

        if (gpsLocation != null) {
            formatGeoLocation(this.gpsLocation);
        }
    }

    /**
     * Builds "cid:lac" for GSM or "baseStationId:networkId:systemId" for CDMA, and the CDMA check
     * only runs on ECLAIR or newer. Any other CellLocation type leaves cellLoc null, so nothing is
     * stored.
     */
    void formatCellLocation(final CellLocation loc) {
        String cellLoc = null;

        if (loc instanceof GsmCellLocation) {
            GsmCellLocation gsmCell = (GsmCellLocation) loc;
            cellLoc = gsmCell.getCid() + ":" + gsmCell.getLac();
        }

        if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR)) {
            if (loc instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaCell = (CdmaCellLocation) loc;
                cellLoc = cdmaCell.getBaseStationId() + ":" + cdmaCell.getNetworkId() + ":"
                        + cdmaCell.getSystemId();
            }
        }

        // The cell string is recorded only in QA mode; in any other mode this method stores
        // nothing.
        if (cellLoc != null && configuration.mode == Applause.Mode.QA) {
            resultTree.setValue("cell", cellLoc);
            safePut(jsonObject, "cell", cellLoc);
        }
    }

    void formatGeoLocation(final Location loc) {
        JSONObject geoJson = new JSONObject();
        // The "geo" entry is added in every mode, before its fields are set below.
        safePut(jsonObject, "geo", geoJson);

        // In QA mode the raw coordinates are kept, plus altitude and accuracy when the Location
        // reports them.
        if (configuration.mode == Applause.Mode.QA) {
            resultTree.setValue("geo/latitude", loc.getLatitude());
            resultTree.setValue("geo/longitude", loc.getLongitude());
            safePut(geoJson, "latitude", loc.getLatitude());
            safePut(geoJson, "longitude", loc.getLongitude());

            if (loc.hasAltitude()) {
                resultTree.setValue("geo/altitude", loc.getAltitude());
                safePut(geoJson, "altitude", loc.getAltitude());
            }

            // Location gives a single accuracy value, and it is written as both the horizontal and
            // the vertical accuracy.
            if (loc.hasAccuracy()) {
                JSONObject accuracyJson = new JSONObject();
                float accuracy = loc.getAccuracy();
                resultTree.setValue("geo/accuracy/horizontal", accuracy);
                resultTree.setValue("geo/accuracy/vertical", accuracy);
                safePut(accuracyJson, "horizontal", accuracy);
                safePut(accuracyJson, "vertical", accuracy);
                safePut(geoJson, "accuracy", accuracyJson);
            }
        } else {
            // Outside QA the coordinate is rounded to three decimals, e.g. 52.5183 gives
            // round(52518.3) = 52518, then 52518 / 1000.0 = 52.518.
            double latitude = Math.round((loc.getLatitude() * 1000)) / (double) 1000;
            // Only latitude and longitude are reported in this branch; altitude and accuracy are
            // left out.
            resultTree.setValue("geo/latitude", latitude);

            double longitude = Math.round((loc.getLongitude() * 1000)) / (double) 1000;
            resultTree.setValue("geo/longitude", longitude);


            safePut(geoJson, "latitude", latitude);
            safePut(geoJson, "longitude", longitude);
        }
    }


    @Override
    public Tree asTree() {
        formatLocations();
        return resultTree;
    }

    private void fetchLocations() {
        cellLocation = fetchCellLocation();
        gpsLocation = fetchGeoLocation();
    }

    CellLocation fetchCellLocation() {
        CellLocation cellLocation = null;
        // A SecurityException from a missing location permission is logged and turns into a null
        // result instead of propagating.
        try {
            cellLocation = telephonyManager.getCellLocation();
        } catch (SecurityException e) {
            LibLog.w(TAG, "Permission denied for fetching last know cell location "
                    + "(ACCESS_COARSE_LOCATION)");
        }
        return cellLocation;
    }

    Location fetchGeoLocation() {
        Location location = null;
        try {
            List<String> matchingProviders = locationManager.getProviders(true);
            // Providers are tried from the end of the enabled list back to the start, and the
            // first non-null last known location is kept. An empty list leaves location null.
            for (int i = matchingProviders.size() - 1; i >= 0; i--) {
                location = locationManager.getLastKnownLocation(matchingProviders.get(i));
                if (location != null) {
                    break;
                }
            }

            // Outside QA mode, once a location has been found, the LOCATION filter is unhooked
            // from the client's condition watcher, if a client exists.
            if (configuration.mode != Applause.Mode.QA && location != null) {
                AbstractClient client = Applause.getClient();
                if (client != null) {
                    client.getConditionWatcher().unhook(ConditionFilters.Filter.LOCATION);
                }
            }
        } catch (SecurityException e) {
            LibLog.w(TAG, "Permission denied for fetching last known GPS location "
                    + "(ACCESS_FINE_LOCATION)");
            // Any location found before the exception is discarded, so the caller gets null.
            location = null;
        }
        return location;
    }

    @Override
    public JSONObject toJson() {
        // This object is filled only by formatLocations, so it stays empty until asTree has been
        // called.
        return jsonObject;
    }
}
