package net.mivorio.dev260045.app515450;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric: binds the screens to real
 * service instances, runs every service start the app asks for and the background tasks, and
 * gives each medium a length, as the host would.
 */
final class ServiceHost {
    static final String AUDIO_ACTION = "net.mivorio.dev260045.app515450.audio.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final PausedExecutorService background = new PausedExecutorService();
    /** Binds that Robolectric also lists as starts; the host doesn't start a bound service. */
    private final List<Intent> bindsOnly = new ArrayList<>();
    private final Set<String> onWorker = new HashSet<>();
    private int startId;

    ServiceHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
        bindsOnly.add(bindable(AudioService.class, AUDIO_ACTION + "START"));
        bindable(AudioService.class, AUDIO_ACTION + "PLAY");
        bindsOnly.add(bindable(AudioCacheService.class, null));
    }

    private Intent bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type.getName()).onBind(intent));
        return intent;
    }

    /** The running instance of the service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String name) {
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            if (service instanceof IntentService && !onWorker.contains(name)) {
                runOnMainLooper((IntentService) service);
            }
            services.put(name, service);
        }
        return service;
    }

    private boolean isBindOnly(Intent intent) {
        for (Intent bind : bindsOnly) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An IntentService's queued intents are handled on the main looper instead of its worker
     * thread, so a test sees them in a fixed order: every start that is waiting gets its
     * onStartCommand first (a cancel is handled there), then the queue runs.
     */
    private static void runOnMainLooper(IntentService service) {
        try {
            Field handler = IntentService.class.getDeclaredField("mServiceHandler");
            handler.setAccessible(true);
            Constructor<?> create = handler.getType().getDeclaredConstructor(IntentService.class, Looper.class);
            create.setAccessible(true);
            handler.set(service, create.newInstance(service, Looper.getMainLooper()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the track a downloaded, pinned copy in the cache map that the screens use. */
    static File cachedCopy(String uri) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(null);
        File copy = new File(cache.createPath(uri));
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[] {1, 2, 3});
        cache.setPath(uri, copy.getPath());
        cache.setPinned(uri, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        return copy;
    }

    /** Lets the IntentService handle its queue on its own worker thread, as on a device. */
    void onWorkerThread(Class<? extends IntentService> type) {
        onWorker.add(type.getName());
    }

    /** Runs the app's work, as run() does, until the condition holds; fails after ten seconds. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run();
        }
    }

    /** Runs the service starts, posted work and background tasks until nothing is left. */
    void run() {
        for (int round = 0; round < 100; round++) {
            boolean started = false;
            for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
                if (!isBindOnly(intent)) {
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                    started = true;
                }
            }
            ShadowLooper.idleMainLooper();
            if (!started && background.runAll() == 0) {
                ShadowLooper.idleMainLooper();
                return;
            }
        }
    }
}
