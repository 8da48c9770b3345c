/*
 * Shared base for the service tests. Before each test it registers one receiver that records every
 * cache and downloader broadcast. It also offers helpers to build action intents, start the cache
 * service, run a service that code has started, filter the recorded broadcasts and poll a
 * condition. The usual order is a command, then runStartedService, then await on received(...),
 * because broadcasts are only delivered while the main looper is idled.
 */
package com.fendarix.yassinodev;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays Android for the tests: starts services from their intents and collects broadcasts. */
abstract class ServiceTestSupport {
    static final String AUDIO_CACHE = "com.example.audiocache.AudioCache.";
    static final String DOWNLOADER = "com.example.audiocache.FileDownloader.";
    static final String EXTRA = "com.example.audiocache.extra.";

    Application app;
    /**
     * Holds broadcasts in delivery order. JUnit creates a new instance for each test, so the list
     * starts empty every time.
     */
    final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Each name is added under both prefixes, so one filter catches the cache service's and
        // the downloader's broadcasts.
        for (String name : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR STATUS_CHANGE DELETED SAVED LOADED".split(" ")) {
            filter.addAction(AUDIO_CACHE + "broadcast." + name);
            filter.addAction(DOWNLOADER + "broadcast." + name);
        }
        // An intent matches only if the filter holds every one of its categories, so this lets
        // broadcasts that carry DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    static Intent action(String action) {
        // setClass makes the intent explicit, so every action goes to AudioCacheService whatever
        // its action string.
        return new Intent(AUDIO_CACHE + "action." + action).setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    ServiceController<AudioCacheService> startCacheService() {
        // Uses start id 1, and the tests pass 2 and 3 to later commands on the same instance.
        return Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
    }

    /** Runs the service that the code started last, as Android would. */
    ServiceController<? extends Service> runStartedService() throws ClassNotFoundException {
        // Each call takes one queued start request. With none queued the intent is null and
        // getComponent throws.
        Intent intent = shadowOf(app).getNextStartedService();
        // The class comes from the intent's component, so any started service can be run,
        // including the downloader. asSubclass throws if that class is not a Service.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** The broadcasts received so far with this action. */
    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Tests get ten seconds before failing.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Robolectric runs main-looper work only when it is idled, so without this no
            // broadcast would ever reach the list.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which is the only other way out of the loop.
                fail("timed out");
            }
            // The short sleep gives background threads time to progress between checks.
            Thread.sleep(10);
        }
    }
}
