/*
 * Keeps one device watch for each enabled condition filter and turns system callbacks into
 * condition reports for the client. hook, unhook and unhookAll only post work to a main-thread
 * Handler, so the watches map changes in the order the calls were made. A hook followed at once by
 * unhook therefore starts the watch and then stops it. Each watch registers its own system
 * listener in start and removes it in stop. Its callbacks build a fresh condition object and pass
 * its JSON to report, which wraps it under the filter's key and hands it to the client together
 * with the filter. Watches that look up system services need AppInjector.init to have run before
 * they are created.
 */
package com.norvavo.android.logic;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.norvavo.android.conditions.LocationCondition;
import com.norvavo.android.conditions.NetworkingCondition;
import com.norvavo.android.conditions.PowerCondition;
import com.norvavo.android.conditions.ScreenCondition;
import com.norvavo.android.conditions.SystemCondition;
import com.norvavo.android.conditions.TelephonyCondition;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.model.ConditionFilters;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Watches the device for changes of the conditions the session's filters enable, and reports
 * each change to the client as {"<section key>": {...}}, e.g. {"power": {"state": "charging"}}.
 * Hooking and unhooking run on the main thread, where the system delivers the callbacks, so they
 * may be called from any thread, also from inside a callback.
 */
public class ConditionWatcher {
    private static final String TAG = ConditionWatcher.class.getSimpleName();

    /**
     * Location updates come at most this often and after at least this distance.
     */
    static final long LOCATION_MIN_TIME_MS = 60 * 1000;
    /**
     * Both limits go unchanged to requestLocationUpdates for each enabled provider; 60 * 1000 is
     * 60000 ms, one minute, and the distance is in metres.
     */
    static final float LOCATION_MIN_DISTANCE_M = 100;

    /**
     * Supplies the context every watch uses, and receives each report and the signal that a
     * network connection exists.
     */
    private final AbstractClient client;
    /**
     * Bound to the main looper, so posted hook and unhook work runs in posting order on the thread
     * where the watches' system callbacks are delivered.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only touched on the main thread.
     */
    private final Map<ConditionFilters.Filter, Watch> watches =
            new EnumMap<ConditionFilters.Filter, Watch>(ConditionFilters.Filter.class);

    public ConditionWatcher(AbstractClient client) {
        this.client = client;
    }

    /**
     * Starts watching the section of the filter; a section already watched is left as it is.
     */
    public void hook(final ConditionFilters.Filter filter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Without this check, a second hook would replace the map entry with a new watch
                // and leave the earlier listener registered and never stopped.
                if (watches.containsKey(filter)) {
                    return;
                }
                // A null watch is not stored, so unhook later finds nothing to stop, and a
                // repeated hook asks createWatch again.
                Watch watch = createWatch(filter);
                if (watch != null) {
                    LibLog.d(TAG, "Watching " + filter.getKey());
                    watches.put(filter, watch);
                    watch.start();
                }
            }
        });
    }

    public void unhook(final ConditionFilters.Filter filter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing before stopping means that a repeated unhook, or one for a filter never
                // hooked, does nothing.
                Watch watch = watches.remove(filter);
                if (watch != null) {
                    LibLog.d(TAG, "No longer watching " + filter.getKey());
                    watch.stop();
                }
            }
        });
    }

    public void unhookAll() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every watch is stopped before the map is emptied; clearing alone would leave
                // their listeners registered.
                for (Watch watch : watches.values()) {
                    watch.stop();
                }
                watches.clear();
            }
        });
    }

    Context getContext() {
        // Watches resolve the context through this method on each start, stop and callback instead
        // of keeping their own reference.
        return client.getContext();
    }

    /**
     * Null for CUSTOM: those conditions come from the application, not from the device.
     */
    Watch createWatch(ConditionFilters.Filter filter) {
        switch (filter) {
            case SCREEN:
                return new ScreenWatch();
            case POWER:
                return new PowerWatch();
            case LOCATION:
                return new LocationWatch();
            case NETWORK:
                return new NetworkWatch();
            case TELEPHONY:
                return new TelephonyWatch();
            case SYSTEM:
                return new SystemWatch();
            default:
                LibLog.d(TAG, "Nothing on the device to watch for " + filter.getKey());
                return null;
        }
    }

    void report(ConditionFilters.Filter filter, JSONObject condition) {
        // The wrapper holds only this one section, keyed by filter.getKey(); the whole object goes
        // to the client as a string, with the filter alongside it.
        JSONObject wrapper = new JSONObject();
        JsonUtils.safePut(wrapper, filter.getKey(), condition);
        client.reportConditionChange(wrapper.toString(), filter);
    }

    interface Watch {
        void start();

        void stop();
    }

    /**
     * A watch on the application's configuration changes and low-memory calls.
     */
    abstract class CallbacksWatch implements Watch, ComponentCallbacks {
        @Override
        public void start() {
            // Registers on the application context, and stop unregisters from that same context,
            // so registration and removal hit the same object.
            getContext().getApplicationContext().registerComponentCallbacks(this);
        }

        @Override
        public void stop() {
            getContext().getApplicationContext().unregisterComponentCallbacks(this);
        }
    }

    /**
     * A watch on one broadcast. The sticky one delivered on registering is the state already
     * known, so it is not reported.
     */
    abstract class ReceiverWatch extends BroadcastReceiver implements Watch {
        private final String action;

        ReceiverWatch(String action) {
            this.action = action;
        }

        @Override
        public void start() {
            // The filter holds this single action, so changed only ever sees that broadcast.
            getContext().registerReceiver(this, new IntentFilter(action));
        }

        @Override
        public void stop() {
            com.norvavo.android.util.System.unregisterReceiverSafely(getContext(), this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering for a sticky action, such as the battery one, replays its last broadcast
            // at once; only that replay is skipped.
            if (!isInitialStickyBroadcast()) {
                changed(intent);
            }
        }

        abstract void changed(Intent intent);
    }

    /**
     * Orientation and size changes arrive as configuration changes.
     */
    class ScreenWatch extends CallbacksWatch {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Any configuration change, including a locale change, reports a fresh reading of the
            // screen; newConfig itself is not used.
            ScreenCondition screenCondition = new ScreenCondition(getContext());
            screenCondition.acquire();
            report(ConditionFilters.Filter.SCREEN, screenCondition.toJson());
        }

        @Override
        public void onLowMemory() {
            // not a screen change
        }
    }

    /**
     * The battery broadcast.
     */
    class PowerWatch extends ReceiverWatch {
        PowerWatch() {
            super(Intent.ACTION_BATTERY_CHANGED);
        }

        @Override
        void changed(Intent intent) {
            // The condition is built from the received intent, so the report reflects that
            // broadcast's data.
            report(ConditionFilters.Filter.POWER, new PowerCondition(getContext(), intent).toJson());
        }
    }

    /**
     * Position fixes from every enabled provider and changes of the serving cell.
     */
    class LocationWatch extends PhoneStateListener implements Watch, LocationListener {
        /**
         * Both services are looked up when createWatch builds the watch; AppInjector throws
         * IllegalStateException if init has not run.
         */
        private final LocationManager locationManager = AppInjector.getInstance(LocationManager.class);
        private final TelephonyManager telephonyManager = AppInjector.getInstance(TelephonyManager.class);

        @Override
        public void start() {
            try {
                // Only providers enabled at start are asked for updates, and one enabled later is
                // not picked up because onProviderEnabled does nothing. Fixes are delivered on the
                // main looper.
                for (String provider : locationManager.getProviders(true)) {
                    locationManager.requestLocationUpdates(provider, LOCATION_MIN_TIME_MS,
                            LOCATION_MIN_DISTANCE_M, this, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                LibLog.w(TAG, "Permission denied for location updates (ACCESS_FINE_LOCATION)");
            }
            // Kept in a separate try, so a denied location permission still lets cell changes be
            // watched, and the other way round.
            try {
                telephonyManager.listen(this, PhoneStateListener.LISTEN_CELL_LOCATION);
            } catch (SecurityException e) {
                LibLog.w(TAG, "Permission denied for cell location updates (ACCESS_COARSE_LOCATION)");
            }
        }

        @Override
        public void stop() {
            // Undoes both registrations; listening with LISTEN_NONE drops every event this
            // listener had asked for.
            locationManager.removeUpdates(this);
            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
        }

        @Override
        public void onLocationChanged(Location location) {
            LocationCondition condition = new LocationCondition(getContext(), location);
            // The condition fills its JSON while building its tree.
            condition.asTree();
            report(ConditionFilters.Filter.LOCATION, condition.toJson());
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            // Nothing is reported for a null cell location.
            if (location == null) {
                return;
            }
            LocationCondition condition = new LocationCondition(getContext(), location);
            condition.asTree();
            report(ConditionFilters.Filter.LOCATION, condition.toJson());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // only fixes are reported
        }

        @Override
        public void onProviderEnabled(String provider) {
            // only fixes are reported
        }

        @Override
        public void onProviderDisabled(String provider) {
            // only fixes are reported
        }
    }

    /**
     * The connectivity broadcast. A new connection also lets the client send what waited for the
     * network.
     */
    class NetworkWatch extends ReceiverWatch {
        NetworkWatch() {
            super(ConnectivityManager.CONNECTIVITY_ACTION);
        }

        @Override
        void changed(Intent intent) {
            // The network section is reported on every change, including a loss of connection. The
            // client is told it can send only when the active network is connected afterwards.
            report(ConditionFilters.Filter.NETWORK, new NetworkingCondition(getContext()).toJson());
            NetworkInfo networkInfo = AppInjector.getInstance(ConnectivityManager.class).getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                client.onNetworkConnection();
            }
        }
    }

    /**
     * Changes of the mobile network's service and data connection.
     */
    class TelephonyWatch extends PhoneStateListener implements Watch {
        private final TelephonyManager telephonyManager = AppInjector.getInstance(TelephonyManager.class);

        @Override
        public void start() {
            // Both events are combined into one mask for a single listen call, and either event
            // leads to the same full telephony snapshot.
            telephonyManager.listen(this,
                    PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }

        @Override
        public void stop() {
            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            reportTelephony();
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            reportTelephony();
        }

        private void reportTelephony() {
            report(ConditionFilters.Filter.TELEPHONY, new TelephonyCondition(getContext()).toJson());
        }
    }

    /**
     * Memory running low and a change of the locale.
     */
    class SystemWatch extends CallbacksWatch {
        private Locale locale;

        @Override
        public void start() {
            // Taken before registering, so the first configuration change is compared with the
            // locale at start rather than with null. For example, starting in en_US and switching
            // to de_DE reports once, while an orientation change reports nothing here.
            locale = Locale.getDefault();
            super.start();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (newConfig.locale != null && !newConfig.locale.equals(locale)) {
                locale = newConfig.locale;
                reportSystem();
            }
        }

        @Override
        public void onLowMemory() {
            // Each low-memory call reports, with no comparison against the previous state.
            reportSystem();
        }

        private void reportSystem() {
            report(ConditionFilters.Filter.SYSTEM, new SystemCondition(getContext()).toJson());
        }
    }
}
