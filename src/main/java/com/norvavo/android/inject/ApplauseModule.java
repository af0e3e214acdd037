/*
 * Guice module that wires the SDK's object graph from the application context and the
 * configuration given at construction. configure() puts several classes in singleton scope and
 * maps interfaces to implementations or fixed instances. The provider methods build the rest,
 * choosing the client type, API adapter and lifecycle monitor at runtime and handing out system
 * services. Session and Storage are looked up on each request along the chain singleton client,
 * then its active session, then that session's storage.
 */
package com.norvavo.android.inject;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.norvavo.android.Applause;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.common.SdkProperties;
import com.norvavo.android.conditions.BuildCondition;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.dialog.BetaPasswordLoginDialog;
import com.norvavo.android.dialog.PasswordLoginDialog;
import com.norvavo.android.dialog.QuickLoginDialog;
import com.norvavo.android.dialog.WelcomeDialog;
import com.norvavo.android.exception.CaughtExceptionInterface;
import com.norvavo.android.log.Logger;
import com.norvavo.android.log.LoggerInterface;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.logic.MarketClient;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.messages.Report;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.protocol.ApiAdapter;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.protocol.NetworkInterface;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.report.ReportImpl;
import com.norvavo.android.report.ReportInterface;
import com.norvavo.android.session.Session;
import com.norvavo.android.session.SessionUploader;
import com.norvavo.android.session.Storage;
import com.norvavo.android.ui.font.FontAwesome;
import com.norvavo.android.ui.font.FontMontserrat;
import com.norvavo.android.ui.util.SmallBitmapCache;
import com.norvavo.android.util.ShakeDetector;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitor;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitorInterface;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

public class ApplauseModule extends AbstractModule {

    public static final String AWESOME = "awesome";

    /**
     * Holds the application context of whatever context was passed in, so every provider that
     * takes a Context receives that one.
     */
    private final Context context;
    private final Configuration configuration;

    public ApplauseModule(Context context, Configuration configuration) {
        this.context = context.getApplicationContext();
        this.configuration = configuration;
    }

    /**
     * Singleton-scoped classes share one instance per injector; NetworkInterface always resolves
     * to the SIMPLE_NETWORK_INTERFACE constant.
     */
    @Override protected void configure() {
        bind(ShakeDetector.class).in(Singleton.class);
        bind(Report.class).in(Singleton.class);
        bind(LoggerInterface.class).to(Logger.class);
        bind(FontAwesome.class).in(Singleton.class);
        bind(FontMontserrat.class).in(Singleton.class);
        bind(ReportInterface.class).to(ReportImpl.class);
        bind(Notifier.class).in(Singleton.class);
        bind(BuildCondition.class).in(Singleton.class);
        bind(NetworkInterface.class).toInstance(NetworkInterface.SIMPLE_NETWORK_INTERFACE);
    }

    @Provides Context provideContext() {
        return context;
    }

    @Provides Configuration provideConfiguration() {
        return configuration;
    }

    @Provides AssetManager provideAssetManager() {
        return context.getAssets();
    }

    @Provides @Singleton SessionUploader provideSessionUploaderObserver() {
        return new SessionUploader(context);
    }

    /**
     * Picks the client once for the injector. Variant "MARKET" gives MarketClient whatever the
     * mode. Any other variant gives QaClient in QA mode and MarketClient otherwise.
     */
    @Provides @Singleton AbstractClient provideClient(SdkProperties sdkProperties) {
        return "MARKET".equals(sdkProperties.getVariant()) ? new MarketClient() : configuration.mode == Applause.Mode.QA ? new QaClient() : new MarketClient();
    }

    /**
     * The client itself serves as the caught-exception handler, so this binding resolves to the
     * same singleton client.
     */
    @Provides CaughtExceptionInterface provideExceptionInterface(AbstractClient client) {
        return client;
    }

    /**
     * Unscoped, so each injection asks the client for its active session at that moment; the
     * Storage below follows whatever session this returns.
     */
    @Provides Session provideSession(AbstractClient client) {
        return client.getActiveSession();
    }

    @Provides Storage provideSessionStorage(Session session) {
        return session.getStorage();
    }

    /**
     * Builds a new AppInfo on each injection from the package's version and application name plus
     * the configured API key.
     */
    @Provides AppInfo provideAppInfo(Context ctx, Configuration configuration) {
        Version apkVersion = com.norvavo.android.util.System.getApplicationVersion(ctx);
        String applicationName = com.norvavo.android.util.System.getApplicationName(ctx, ctx.getPackageName());
        return new AppInfo(applicationName, apkVersion, configuration.apiKey);
    }

    /**
     * The memory class is in megabytes and the cache gets a 24th of it in bytes. For example, 48
     * gives 1024 * 1024 * 48 / 24 = 2,097,152 bytes.
     */
    @Provides @Singleton SmallBitmapCache provideBitmapCache(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = activityManager.getMemoryClass();
        int cacheSize = 1024 * 1024 * memClass / 24;
        return new SmallBitmapCache(cacheSize);
    }

    /**
     * Unscoped, so each injection creates a new dialog bound to the application context.
     */
    @Provides  WelcomeDialog provideWelcomeDialog(Context context) {
        return new WelcomeDialog(context);
    }

    @Provides QuickLoginDialog provideQuickLoginDialog(Context context) {
        return new QuickLoginDialog(context);
    }

    @Provides PasswordLoginDialog providePasswordLoginDialog(Context context) {
        // Returns the beta subclass when the configuration enables beta, otherwise the plain
        // password dialog.
        return configuration.betaEnabled ? new BetaPasswordLoginDialog(context) : new PasswordLoginDialog(context);
    }
    /**
     * Only when the host package holds the INTERNET permission is the injector-built ApiAdapter
     * returned; otherwise callers get the NO_INTERNET_INTERFACE constant.
     */
    @Provides ApiInterface provideApiInterface(Context ctx) {
        final PackageManager pm = ctx.getPackageManager();
        final int permission = pm.checkPermission(Manifest.permission.INTERNET, ctx.getPackageName());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return AppInjector.getInstance(ApiAdapter.class);
        }
        return ApiInterface.NO_INTERNET_INTERFACE;
    }

    @Provides ActivityLifecycleMonitorInterface provideActivityLifecycle() {
        // Uses the real lifecycle monitor from API level 14 (Ice Cream Sandwich) on, and the NULL
        // monitor on older versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                AppInjector.getInstance(ActivityLifecycleMonitor.class)
                : ActivityLifecycleMonitorInterface.NULL;
    }

    @Provides ConnectivityManager provideConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides LocationManager provideLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Provides TelephonyManager provideTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Provides WifiManager provideWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * BluetoothAdapter.getDefaultAdapter() returns null on devices without Bluetooth, so injected
     * users must allow for null.
     */
    @Provides BluetoothAdapter provideBluetoothAdapter(Context context) {
        return BluetoothAdapter.getDefaultAdapter();
    }

    @Provides WindowManager provideWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Each injection gets a new Handler tied to the main looper, so anything posted through it
     * runs on the UI thread.
     */
    @Provides Handler provideHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
