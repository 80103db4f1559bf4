/*
 * Drives the plugin under Robolectric by acting as its BinaryMessenger. setMethodCallHandler keeps
 * one handler per channel in handlers, and call passes a Dart-side MethodCall to the handler on
 * CHANNEL, capturing whatever Result it reports. invokeMethod appends each call the plugin makes
 * to Dart to toDart. After each call, tick drains the main looper and turns Robolectric's recorded
 * startService and stopService intents into a live ServiceController, so service is non-null
 * exactly while the upload service runs. await repeats tick and scans toDart, which lets tests
 * wait for calls made on the service's background threads. binding() must reach the plugin before
 * call, because call dereferences handlers.get(CHANNEL) and throws NullPointerException when no
 * handler is set.
 */
package io.tus.flutter.tus;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the Flutter engine and Dart for the tests and the example: keeps the plugin's channel
 * handler and records (and, when verbose, prints) every call the plugin makes to Dart. It also
 * plays Android's part that Robolectric leaves to the caller: it creates and starts the upload
 * service when the plugin starts it, lists it as running while it runs, and destroys it when the
 * plugin or the service stops it.
 */
class PluginHost implements BinaryMessenger {
    static final String CHANNEL = "io.tus.flutter_service";
    final Application application = RuntimeEnvironment.getApplication();
    final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Filled from whatever thread the plugin invokes Dart on and read by await under the list's
     * lock. Tests clear it when only later calls should match.
     */
    final List<MethodCall> toDart = Collections.synchronizedList(new ArrayList<>());
    ServiceController<TusUploaderService> service;
    /**
     * Set on the tick that destroys the service: true when the service stopped itself, false when
     * a stopService intent stopped it. It keeps that value after the service is gone.
     */
    boolean stoppedItself;
    boolean verbose;

    FlutterPlugin.FlutterPluginBinding binding() {
        return new FlutterPlugin.FlutterPluginBinding(application, this);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        // A null handler must remove the key, because ConcurrentHashMap rejects null values and
        // put would throw.
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        if (verbose) {
            System.out.println("to Dart: " + method + " " + arguments);
        }
        toDart.add(new MethodCall(method, arguments));
    }

    /** Sends one call from Dart and gives what the plugin answered. */
    Object call(String method, Object arguments) {
        if (verbose) {
            System.out.println("from Dart: " + method + " " + arguments);
        }
        // A one-element array lets the anonymous Result write the answer. If the handler replies
        // later or never, call returns "(no result)". An error becomes a string such as "error
        // InvalidEndpointURL", which the tests compare directly.
        final Object[] answer = {"(no result)"};
        handlers.get(CHANNEL).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error " + errorCode;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        if (verbose) {
            System.out.println("  result: " + answer[0]);
        }
        // Ticking before returning means a service started by this call, for example by
        // uploadFile, already exists in service when the caller checks it.
        tick();
        return answer[0];
    }

    /** Runs the main thread's pending work and the service's start and stop. */
    void tick() {
        // Idling first runs work the plugin posted to the main thread, such as a startService
        // call, before the started intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each tick takes at most one started intent, so one service start is handled per tick.
        Intent started = shadowOf(application).getNextStartedService();
        if (started != null) {
            // Creates the service and delivers the intent with flags 0 and start id 1, as Android
            // would after startService.
            service = Robolectric.buildService(TusUploaderService.class, started).create().startCommand(0, 1);
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(application, TusUploaderService.class);
            // Lists the service as running, so code that asks ActivityManager for running services
            // sees TusUploaderService until it is destroyed.
            shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
        }
        // The stop intent is read even when no service exists, so a stale stop cannot destroy a
        // service started on a later tick.
        boolean stopped = shadowOf(application).getNextStoppedService() != null;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            // If a stop intent and stopSelf both occur on the same tick, the stop counts as
            // external and stoppedItself is false.
            stoppedItself = !stopped;
            service.destroy();
            service = null;
            shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of());
        }
        // A second idle runs main-thread work that onCreate, onStartCommand or onDestroy posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks until a call to Dart passes the test or time runs out, and gives that call. */
    MethodCall await(Predicate<MethodCall> test, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
            // Iterating a synchronized list needs its lock; otherwise an add from the plugin's
            // thread during the scan could throw ConcurrentModificationException.
            synchronized (toDart) {
                // Scans from the oldest call, so a match recorded before await began is returned
                // at once.
                for (MethodCall call : toDart) {
                    if (test.test(call)) {
                        return call;
                    }
                }
            }
            // The pause lets the upload's background threads progress between ticks.
            Thread.sleep(10);
        }
        // Null means the deadline passed without a match. Tests use this to assert that something
        // did not happen.
        return null;
    }

    MethodCall await(String method) throws InterruptedException {
        return await(call -> call.method.equals(method), 20000);
    }

    /** Destroys a service still running, so that no receiver of it outlives the test. */
    void stopService() {
        // Unlike tick, this leaves stoppedItself and the ActivityManager listing as they are.
        if (service != null) {
            service.destroy();
            service = null;
        }
    }
}
