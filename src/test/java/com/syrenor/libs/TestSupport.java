package com.syrenor.libs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.StandInPlayStore;
import standin.StandInServer;

/**
 * Waits for work that runs off the main thread, and starts the stand-ins as the host would.
 */
public final class TestSupport {

    private TestSupport() {

    }

    /**
     * Idles the main looper until the condition holds; fails after ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * Starts the stand-in server (once per JVM) serving the given monitoring config, and forgets
     * the requests it saw before.
     */
    public static void startServer(String monitoringConfig) throws Exception {
        File config = File.createTempFile("config", ".json");
        config.deleteOnExit();
        Files.write(config.toPath(), monitoringConfig.getBytes("UTF-8"));
        StandInServer.start(config);
        StandInServer.REQUESTS.clear();
    }

    /**
     * Makes the stand-in Play Store the service that the store's billing intent binds.
     */
    public static StandInPlayStore bindPlayStore(Application app) {
        StandInPlayStore store = new StandInPlayStore(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        return store;
    }
}
