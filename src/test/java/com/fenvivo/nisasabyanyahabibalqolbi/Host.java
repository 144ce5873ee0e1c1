package com.fenvivo.nisasabyanyahabibalqolbi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What Android does for the app, done in tests under Robolectric: it keeps one instance of each
 * running service, delivers the intents the app starts them with (an IntentService works on its
 * own thread and is destroyed when its queue is done), hands a bound service's binder to whoever
 * binds it, and delivers broadcasts on the main thread.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    private int startId;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A device knows its files: every source plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The running instance of a service, created (and bindable) on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
            IBinder binder = service.onBind(new Intent(app, type));
            if (binder != null) {
                // The one service the screens bind.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
            }
        }
        return type.cast(service);
    }

    /** Runs until nothing is left to do. */
    void run() {
        runUntil(() -> false);
    }

    /** Runs until the condition holds, or until nothing is left to do. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                try {
                    Service service = service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class));
                    lastStartId.put(service, ++startId);
                    service.onStartCommand(next, 0, startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                continue;
            }
            boolean busy = false;
            for (Service service : new ArrayList<>(running.values())) {
                if (service instanceof IntentService && lastStartId.containsKey(service)) {
                    if (shadowOf(service).getStopSelfId() == lastStartId.get(service)) {
                        service.onDestroy();
                        running.remove(service.getClass());
                    } else {
                        busy = true;
                    }
                }
            }
            if (!busy) {
                // What the last broadcasts start is run too.
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the host waited too long");
    }
}
