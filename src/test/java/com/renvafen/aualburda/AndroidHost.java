package com.renvafen.aualburda;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests and the start: it creates the app's services when they are
 * bound or started, answers bindService with their binders and hands each intent sent with
 * startService to the running instance of its service, as the system does.
 */
final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists bind intents with the started ones; these are not handed on. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    /** Makes the services the screen binds ready for bindService, with the intents it binds them by. */
    AndroidHost() {
        // Each test runs in a new process of the app: its static state starts empty.
        Audio453437_PlaylistManager.setCurrentPlaylist(null);
        // Nulling LocalBroadcastManager's singleton also drops receivers that an earlier test
        // registered.
        clearStatic(AudioCacheService.class, "cacheMaps");
        clearStatic(AudioService.class, "playlistWaiter");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        bindable(AudioService.class, "com.renvafen.aualburda.audio.action.START");
        bindable(AudioCacheService.class, null);
    }

    private static void clearStatic(Class<?> cls, String field) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            // The target is null because the fields are static. A renamed field fails the test
            // here.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            // onCreate runs once per class. Later calls reuse that instance, as the system keeps
            // one instance per service.
            c = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(cls, c);
        }
        return (T) c.get();
    }

    /** Creates the service and answers binds to it by an intent with this action with its binder. */
    <T extends Service> T bindable(Class<T> cls, String action) {
        T s = service(cls);
        Intent intent = new Intent(action, null, app, cls);
        // FilterComparison compares action, data, type, component and categories but not extras. A
        // started intent equal to a bind intent is skipped later.
        bindIntents.add(new Intent.FilterComparison(intent));
        // The binder is taken once here, and every later bind by an equal intent gets that same
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), s.onBind(intent));
        return s;
    }

    /** Delivers every intent sent with startService so far; returns how many. */
    int deliverStartedServices() {
        int n = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric also returns bind intents here; passing them to onStartCommand would run
            // a command the app never sent.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                Class<? extends Service> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Each delivery gets a new, rising start id, as the system gives.
                service(cls).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            n++;
        }
        return n;
    }

    /** Runs the main looper and the started services until nothing is left to do right now. */
    void idle() {
        // Loops because a delivered command may post looper work, which may start services again.
        // It stops after a round that delivers nothing.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (deliverStartedServices() > 0);
    }

    /** Idles until the condition holds (background threads get time to finish); fails after 10 s. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Idles before the first check, so a condition that idling already meets returns without
        // sleeping.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The sleep gives background threads time; the main looper only runs inside
                // idle().
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
