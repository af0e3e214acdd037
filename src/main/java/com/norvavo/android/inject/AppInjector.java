package com.norvavo.android.inject;

import android.content.Context;

import com.norvavo.android.config.Configuration;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;

/**
 * Holds the SDK's one injector. Applause.init builds it once the configuration is valid; until
 * then nothing can be looked up or injected.
 */
public class AppInjector {

    private static volatile Injector injector;

    private AppInjector() {
    }

    /**
     * Builds the injector from ApplauseModule. The extra module, when given, overrides the
     * bindings it names. A later call replaces the injector, and objects made before keep what
     * they were given.
     */
    public static synchronized void init(Context context, Configuration configuration, Module extra) {
        Module module = new ApplauseModule(context, configuration);
        if (extra != null) {
            module = Modules.override(module).with(extra);
        }
        injector = Guice.createInjector(module);
    }

    public static <T> T getInstance(Class<T> type) {
        return getInjector().getInstance(type);
    }

    /**
     * Sets the @Inject fields and methods of an object made with new.
     */
    public static void injectMembers(Object instance) {
        getInjector().injectMembers(instance);
    }

    private static Injector getInjector() {
        Injector current = injector;
        if (current == null) {
            throw new IllegalStateException("AppInjector.init has not run");
        }
        return current;
    }
}
