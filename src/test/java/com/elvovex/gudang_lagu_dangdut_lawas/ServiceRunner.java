package com.elvovex.gudang_lagu_dangdut_lawas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does in Robolectric what Android does for the app: hands each intent the app starts a service
 * with to a running instance of that service, and runs the main looper. The services' workers
 * and the AsyncTasks run on their own threads.
 */
final class ServiceRunner {
    /**
     * Insertion order is creation order, so reset destroys services in the order they were first
     * used. The map is static and lasts across tests until reset clears it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Never reset, so start ids keep rising across tests. The first id handed out is 1.
     */
    private static int startId;

    private ServiceRunner() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The running service of the type, created on first use. */
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /** The running AudioCacheService, which binding to it now hands out. */
    static AudioCacheService bindableCacheService() {
        AudioCacheService service = service(AudioCacheService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), service.onBind(null));
        return service;
    }

    /** Runs what is started and posted until the condition holds; fails after ten seconds. */
    static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs one pass before testing the condition, so queued work is handled even when the
            // condition already holds.
            runOnce();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep lets service workers and AsyncTasks on other threads progress
                // between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Hands on the started intents, then runs what the main looper holds. */
    static void runOnce() {
        // Each call removes the intent it returns, so intents started while handling earlier ones
        // are handled in the same pass.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Robolectric records a bind as a start too; only AudioCacheService is bound.
                if (type != AudioCacheService.class || intent.getAction() != null) {
                    // Flags are always 0. Each start gets a new id, as on a device.
                    service(type).onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Runs what the services posted above, along with anything already on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Destroys the services, then drops the process-wide broadcast manager with the receivers of
     * screens a test left started, as a new process would: each test has its own application.
     */
    static void reset() {
        // Intents still queued reach their services before those are destroyed.
        runOnce();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        // Runs what the services posted while being destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The private static field name must match the library class. If it does not, the
            // lookup fails and the test fails with an AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // listFiles gives null when the directory does not exist, and the loop checks for that. A
        // failed delete is ignored.
        File[] cached = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
    }
}
