package com.dormevan.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part, for the tests and the start: creates each service that the app starts (once per
 * class), hands it the intents it was started with, and runs the services' worker threads and the
 * main looper, where local broadcasts and posted callbacks are delivered.
 */
final class AndroidHost {

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /** The service of that class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) controller(serviceClass).get();
    }

    /** Starts the service as Android would for this intent. */
    void start(Intent intent) {
        controller(serviceClass(intent)).withIntent(intent).startCommand(0, 1);
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the app's bindService for the service of that class with its onBind. */
    void answerBind(Class<? extends Service> serviceClass) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, serviceClass),
                service(serviceClass).onBind(new Intent(application, serviceClass)));
    }

    /** Destroys the service of that class, if it was created. */
    void destroy(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.remove(serviceClass);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Stops and starts the recorded services and runs all loopers until nothing is left to do. */
    void run() {
        Application application = RuntimeEnvironment.getApplication();
        boolean busy = true;
        for (int round = 0; busy && round < 200; round++) {
            busy = false;
            Intent intent;
            // Stops before starts: the app stops the player before it starts the next track.
            while ((intent = shadowOf(application).getNextStoppedService()) != null) {
                destroy(serviceClass(intent));
                busy = true;
            }
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
        }
    }

    /** Runs as {@link #run()} until the condition holds, for work on threads of the app's own, for at most ten seconds. */
    boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        run();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            run();
        }
        return condition.getAsBoolean();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, null).create();
            services.put(serviceClass, controller);
        }
        return controller;
    }
}
