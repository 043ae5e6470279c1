package com.caltanex.muzammilhasballah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Does for the app what Android would do under Robolectric: one instance per service class,
 * created on first use, its binder registered for bindService, each started intent delivered to
 * it, broadcasts run by idling the main looper, and media known to the shadow MediaPlayer.
 */
public final class AndroidHost {

    /**
     * An action missing from this list leaves that bindService call with no service.
     */
    private static final String[] BIND_ACTIONS = {
            "com.caltanex.muzammilhasballah.AudioCache.action.START",
            "com.caltanex.muzammilhasballah.audio.action.START",
            "com.caltanex.muzammilhasballah.audio.action.PLAY"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /**
     * Creates the bound services and registers their binders for the intents the app binds with
     * (its START and PLAY actions), so the screens' and services' bindService calls connect.
     */
    public AndroidHost bindable(Class<? extends Service>... classes) {
        for (Class<? extends Service> cls : classes) {
            // The same instance that started intents reach, so binding and starting share state.
            Service service = service(cls);
            for (String action : BIND_ACTIONS) {
                Intent intent = new Intent(action, null, app, cls);
                // One registration per action, since the bind intent is matched together with its
                // action.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        intent, new ComponentName(app, cls), service.onBind(intent));
            }
        }
        return this;
    }

    /** Every media source plays for durationMs once prepared after prepareDelayMs. */
    public AndroidHost media(int durationMs, int prepareDelayMs) {
        // One fixed duration for every source, so tests need not register each URL.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(durationMs, prepareDelayMs));
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // onCreate runs once per class; later calls reuse the instance, as in a live process.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Hands every intent started so far to its service; returns how many there were. Robolectric
     * records bindService intents among them: the app binds with START actions, which its
     * services ignore.
     */
    @SuppressWarnings("unchecked")
    public int deliver() {
        int count = 0;
        Intent intent;
        // Loops until empty, so intents started during delivery are handled in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>)
                        Class.forName(intent.getComponent().getClassName());
                // startId grows across calls, so each start gets a new id; flags are always 0.
                service(cls).onStartCommand(intent, 0, ++startId);
                count++;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return count;
    }

    /**
     * Delivers started intents and runs the main looper until nothing new happens for a while,
     * giving the IntentServices' worker threads time to finish.
     */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        // Gives up after 10 s even when work keeps arriving.
        long deadline = quietSince + 10000;
        while (System.currentTimeMillis() < deadline) {
            boolean busy = deliver() > 0;
            // Pending main-looper work counts as busy too.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 150) {
                return;
            }
            try {
                // The sleep lets worker threads run between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets playback and timers move on by the given time. */
    public void advance(Duration duration) {
        // Settles first so queued work runs before time moves, then again for what the time step
        // set off.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }
}
