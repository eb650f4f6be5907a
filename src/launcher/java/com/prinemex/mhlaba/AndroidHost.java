/*
 * Runs, inside one Robolectric environment, the services that the app starts, and delivers what
 * they post. pump and pumpUntil repeat step, and each step idles the main looper, creates or
 * restarts a service for each recorded start, destroys services stopped from outside or by
 * themselves, and idles each IntentService worker looper. The static map of running controllers is
 * shared by all calls and belongs to one application: when RuntimeEnvironment hands out a new one,
 * the map is emptied.
 */
package com.prinemex.mhlaba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of Android under Robolectric, which only records startService and
 * startForegroundService: it runs the services that the app starts, one instance a class, as
 * Android would (create, onStartCommand, the IntentService worker, destroy once the service stops),
 * and idles the main looper so that local broadcasts are delivered.
 */
public final class AndroidHost {

    /**
     * One controller per service class, keyed by class name, in the order the services were first
     * started.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * The application that running belongs to, compared on every step to notice a fresh
     * environment.
     */
    private static Application application;
    /**
     * Increases with every start and is never reset, so no two onStartCommand calls share an id,
     * even across applications.
     */
    private static int startId;

    private AndroidHost() {
    }

    /**
     * Registers a local receiver for the actions and returns the live list of what it receives.
     */
    public static List<Intent> listen(String... actions) {
        // Returned live: it grows while step idles the main looper, so a caller can poll it, for
        // example in a pumpUntil condition.
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The app's broadcasts carry CATEGORY_DEFAULT, and an intent matches a filter only if the
        // filter has each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
        return received;
    }

    /**
     * Runs started services and delivers what they post until all is quiet.
     */
    public static void pump() {
        // Ends only after three steps in a row find nothing, with 10 ms between them, so work that
        // a worker thread posts a moment later is still caught; any busy step resets the count, so
        // busy, idle, idle, busy, idle, idle, idle ends on the seventh step.
        int quiet = 0;
        while (quiet < 3) {
            if (step()) {
                quiet = 0;
            } else {
                quiet++;
                sleep();
            }
        }
    }

    /**
     * Pumps until the condition holds, for work on threads of the app's own; false after 20 s.
     */
    public static boolean pumpUntil(BooleanSupplier condition) {
        // The condition is tested before each step, so one that already holds returns true without
        // stepping.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (!step()) {
                sleep();
            }
        }
        return true;
    }

    /**
     * The running instance of a service class, or null.
     */
    public static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    private static boolean step() {
        Application app = RuntimeEnvironment.getApplication();
        // Controllers of an earlier application belong to a torn-down environment, so they are
        // dropped without being destroyed.
        if (app != application) {
            application = app;
            running.clear();
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Read before idling, since idle() empties the queue.
        boolean busy = !main.isIdle();
        main.idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
            busy = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // A stop for a service that is not running is ignored and does not count as work.
            ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
                busy = true;
            }
        }
        // An explicit iterator, so that it.remove can drop a self-stopped service during the loop.
        for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            Service service = controller.get();
            if (service instanceof IntentService) {
                // The IntentService's private worker looper; idling it handles the intents queued
                // by onStartCommand.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                busy |= !shadowOf(worker).isIdle();
                shadowOf(worker).idle();
            }
            if (shadowOf(service).isStoppedBySelf()) {
                it.remove();
                controller.destroy();
                busy = true;
            }
        }
        return busy;
    }

    /**
     * Creates a service only on its first start, with onCreate; later starts of the same class
     * reuse that instance and only call onStartCommand, as Android does.
     */
    private static void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                // A class that cannot be loaded ends the pump with this exception.
                throw new IllegalStateException("no service " + name, e);
            }
            running.put(name, controller);
        }
        // withIntent makes onStartCommand see this intent, not the one the service was built with.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that later code can still see it; the pumping
            // itself goes on.
            Thread.currentThread().interrupt();
        }
    }
}
