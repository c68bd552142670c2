package com.jaltatia.stubs;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Part of the device stand-ins (stubs/): the clock that moves the running devices (ShadowSpeaker,
 * ShadowMicrophone) every TICK_MS, and the event path of the platform's native audio layer.
 */
final class DeviceClock {
    static final int TICK_MS = 2;

    /** A device that moves with the clock while it runs. */
    interface Device {
        void tick();
    }

    private static final Set<Device> sRunning = ConcurrentHashMap.newKeySet();

    static {
        ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "audio device stand-in");
            thread.setDaemon(true);
            return thread;
        });
        clock.scheduleAtFixedRate(() -> {
            for (Device device : sRunning) {
                device.tick();
            }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    private DeviceClock() {
    }

    static void start(Device device) {
        sRunning.add(device);
    }

    static void stop(Device device) {
        sRunning.remove(device);
    }

    /**
     * Posts the event named by the static field event of deviceClass (AudioTrack or AudioRecord)
     * for device, as their native layer does: through postEventFromNative to the handler of the
     * device's listener.
     */
    static void post(Class<?> deviceClass, Object device, String event) {
        ReflectionHelpers.callStaticMethod(deviceClass, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(device)),
                ClassParameter.from(int.class, ReflectionHelpers.getStaticField(deviceClass, event)),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null));
    }
}
