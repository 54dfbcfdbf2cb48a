/*
 * Keeps one instance per service class in running and creates each on first use through get().
 * deliver() drains the intents that Robolectric recorded as started and hands each to its
 * service's onStartCommand. await() alternates looper idling and delivery until a condition holds.
 * stop() must be called after each test so the services get onDestroy.
 */
package com.Quatatix.DJAlokSongFF577;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part that Robolectric leaves out, and no more: creates the service of each
 * started intent and hands it the intent (an IntentService handles it on its own worker thread),
 * hands a client that binds AudioCacheService that service's binder, and gives MediaPlayer the
 * media info of every source.
 */
final class Services {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The map is keyed by class, so each class has one instance, and the insertion order makes
     * stop() destroy services in creation order.
     */
    private final Map<Class<?>, Service> running = new LinkedHashMap<>();
    /**
     * The intents handed to services, in order.
     */
    final List<Intent> delivered = new ArrayList<>();
    /**
     * Start ids grow by one with every delivery and begin at 1.
     */
    private int startId;

    Services() {
        // Every data source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The cache service is created here, and since get() returns it later too, clients that
        // bind it share the same instance the tests see.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), get(AudioCacheService.class).onBind(null));
    }

    /**
     * @return the running service of a class, created if there is none.
     */
    <T extends Service> T get(Class<T> serviceClass) {
        Service service = running.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Destroys the running service of a class and creates it anew, as a new process would.
     */
    <T extends Service> T restart(Class<T> serviceClass) {
        // The old instance gets onDestroy before a fresh one is created and put in its place.
        running.remove(serviceClass).onDestroy();
        return get(serviceClass);
    }

    /**
     * Hands each intent started so far to its service.
     */
    void deliver() throws ClassNotFoundException {
        // The loop ends when Robolectric has no more started intents.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Robolectric records a bind as a start too; AudioCacheService is started with an
            // action only, so one without is a bind, which the system does not start
            if (serviceClass == AudioCacheService.class && intent.getAction() == null) {
                continue;
            }
            get(serviceClass).onStartCommand(intent, 0, ++startId);
            delivered.add(intent);
        }
    }

    /**
     * Runs the main looper and delivers started intents until the condition holds.
     */
    void await(BooleanSupplier condition) throws Exception {
        // Each pass idles the looper before delivering, since looper tasks can start services and
        // services can post to the looper. The 5 ms sleep lets worker threads progress. The wait
        // fails after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    /**
     * Destroys the services, as the system does when the app ends.
     */
    void stop() {
        // The map is not cleared, so a later get() still returns these destroyed instances.
        for (Service service : running.values()) {
            service.onDestroy();
        }
    }
}
