package io.caldelia.start;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import io.caldelia.Activity.MainActivity;
import io.caldelia.Service.PlayerService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app under Robolectric, as a phone would: the stand-in API server
 * on loopback, PlayerService created and handed to bindService, then MainActivity.
 */
public final class AppHost {

    public static PlayerService service;
    private static ServiceController<PlayerService> serviceController;
    private static ActivityController<MainActivity> activityController;

    public static ActivityController<MainActivity> launch() {
        ApiServer.start();
        Application app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(PlayerService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return activityController;
    }

    /** Ends the activity and the service (its timer and player), so that nothing runs on into the next test. */
    public static void shutdown() {
        activityController.pause().stop().destroy();
        serviceController.destroy();
        idle();
    }

    /** Runs the main looper, where the answers of the API arrive, until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppHost() {
    }
}
