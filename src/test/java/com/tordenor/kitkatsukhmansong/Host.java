/*
 * Stands in for the Android system in Robolectric tests. It keeps one instance per Service class,
 * feeds each recorded startService intent to that instance's onStartCommand, and idles the main
 * looper between intents. run() repeats until no started intent is left, so a service that starts
 * another service in its handler is also served. runUntil repeats run with short real-time sleeps,
 * so work done on other threads can finish, and onPort retries binding a fixed port.
 */
package com.tordenor.kitkatsukhmansong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does for the app what a device would: runs the services it starts (one instance per class, as
 * Android keeps them), hands bound services' binders, and delivers what the main thread has queued.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class and never cleared, so every start and bind of a class reaches one
     * instance for this Host's lifetime.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Incremented before each delivery, so the first start id is 1.
     */
    private int startId;

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate once, before the instance is stored and reused.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Makes bindService to this class hand the running instance's binder. */
    <T extends Service> T bindable(Class<T> cls) {
        T service = service(cls);
        // The binder comes from a direct onBind call with a plain intent, registered so that any
        // bindService naming this component receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
        return service;
    }

    /** Delivers queued main-thread work and runs every service started meanwhile. */
    void run() {
        Intent intent;
        do {
            // Idling first runs queued main-thread work, which may itself start services, before
            // looking for started intents.
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the intent removes it from the shadow's queue, so each start is delivered
            // once.
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    // Started intents must be explicit, because the class is resolved from the
                    // component's class name.
                    Class<? extends Service> cls =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        } while (intent != null);
    }

    /** Runs the host until the condition holds; fails after ten seconds. */
    void runUntil(BooleanSupplier condition) {
        runUntil(condition, 10000, "timed out");
    }

    /** Runs the host until the condition holds; fails with the message after that many ms. */
    void runUntil(BooleanSupplier condition, long ms, String failure) {
        // The deadline uses wall-clock time, not the looper's clock, because it waits for real
        // threads.
        long end = System.currentTimeMillis() + ms;
        // Running once before the first check lets a condition that already holds return without
        // any sleep.
        run();
        while (!condition.getAsBoolean()) {
            // Fails only when the condition is still false after the deadline has passed.
            if (System.currentTimeMillis() > end) throw new AssertionError(failure);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    /** Binds the track data's port (LoopbackServer.PORT), waiting up to a minute while another run holds it. */
    static <T> T onPort(Callable<T> bind) throws Exception {
        // Retries every 100 ms; a BindException is rethrown only after 60 s, while any other
        // exception propagates at once.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try {
                return bind.call();
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
            }
        }
    }
}
