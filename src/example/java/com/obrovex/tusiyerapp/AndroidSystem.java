/*
 * Stands in for the Android system under Robolectric, so that the app's services, binds and
 * notifications behave as they do on a device. bindable registers a service controller whose
 * binder every bindService receives. pump drains the start requests the shadow application
 * recorded, runs the main looper, drains the stop requests and then runs the looper again. The
 * services map and the created and bound sets are shared state: a name stays in created from its
 * first start until it is destroyed, and a bound name gets a new controller after destruction.
 * pass moves real time and looper time together in 100 ms steps and pumps after each step.
 */
package com.obrovex.tusiyerapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the Android system's part under Robolectric, for the start and the tests: it creates and starts
 * the services that the app starts, hands a bound service's binder to bindService, destroys the unbound
 * services that the app stops (a new instance then serves the next bind), runs the main looper as time
 * goes by, and reads the posted notification's texts.
 */
public final class AndroidSystem {

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Controllers keyed by service class name; an entry exists from bindable or the first start
     * until a stop in pump destroys it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Names whose controller has had create called; start adds a name so onCreate runs once per
     * instance, and pump and stopAll take it out on destroy.
     */
    private final Set<String> created = new HashSet<>();
    /**
     * Names registered through bindable; nothing removes them, so a bound service destroyed by
     * pump is always rebuilt.
     */
    private final Set<String> bound = new HashSet<>();
    /**
     * One counter for all services, so successive starts get ids 1, 2, 3 and so on whatever the
     * service.
     */
    private int startId = 0;

    /** Makes the service that bindService will hand out; it is created only when it is started. */
    public <T extends Service> T bindable(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass);
        services.put(serviceClass.getName(), controller);
        bound.add(serviceClass.getName());
        // As on Android, unbindService does not call onServiceDisconnected.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // Every bindService for this component gets this binder; onBind runs once here with a null
        // intent, on an instance that has not been created yet.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), controller.get().onBind(null));
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        // Null for a class that was never registered, or whose service pump destroyed without
        // rebuilding.
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Starts the services asked for, runs what is due on the main looper (a bind's connection hears
     * of a service only once it is created), then stops the services asked to stop.
     */
    public void pump() {
        Intent intent;
        // Starts are drained before stops, so a service asked to start and stop in the same round
        // is created before its stop is weighed.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            start(intent);
        }
        // Idling between the two phases delivers the connections and messages that the starts
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A service that an activity is still bound to lives on after stopService.
            boolean stillBound = bound.contains(name) && !shadowApp.getBoundServiceConnections().isEmpty();
            // created.remove is false for a service that was never started, so its stop request is
            // dropped and its controller kept.
            if (!stillBound && created.remove(name)) {
                // The entry is removed first, so service(...) gives null unless the rebuild below
                // adds a new one.
                Service stopped = services.remove(name).destroy().get();
                if (bound.contains(name)) {
                    // Registers a fresh controller and binder under the same name, so the next
                    // bind reaches a new instance while the old one stays destroyed.
                    bindable(stopped.getClass());
                }
            }
        }
        // A second idle runs whatever the destroyed services posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys every service still created, as the system does when the app's process ends. */
    public void stopAll() {
        // Only created services are destroyed; a controller registered by bindable but never
        // started is left as it is.
        for (String name : created) {
            services.get(name).destroy();
        }
        created.clear();
    }

    /** Starts a service as the system does: created once, then given the intent. */
    public <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // The intent is given to the build as well, and a class name that cannot be loaded
                // becomes an IllegalStateException.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        // created.add is true only on the first start since the last destroy, so later starts
        // reach onStartCommand without another onCreate.
        if (created.add(name)) {
            controller.create();
        }
        // Flags are always 0 and the start id is fresh; for example, the third start overall gets
        // id 3.
        controller.withIntent(intent).startCommand(0, ++startId);
        @SuppressWarnings("unchecked")
        T service = (T) controller.get();
        return service;
    }

    /** Lets real time pass, moving the main looper's clock with it. */
    public void pass(long millis) throws InterruptedException {
        // Whole 100 ms steps: pass(250) runs three steps, so 300 ms go by, and pass(0) runs none.
        for (long done = 0; done < millis; done += 100) {
            // The real sleep lets code that reads the wall clock see the time go by too, not only
            // the looper.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Pumping after each step handles services started or stopped by what ran during that
            // step.
            pump();
        }
    }

    /** The texts of the notification posted under an id, in layout order, or an empty list. */
    public List<String> notificationTexts(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        List<String> texts = new ArrayList<>();
        // No notification under the id, or one without a custom content view, gives an empty list.
        if (notification != null && notification.contentView != null) {
            // The RemoteViews are inflated into a throwaway FrameLayout so that their views can be
            // read.
            collect(notification.contentView.apply(app, new FrameLayout(app)), texts);
        }
        return texts;
    }

    /**
     * Depth-first walk: a TextView adds its text, a ViewGroup recurses into its children in index
     * order, and other views add nothing; buttons are TextViews, so their labels are included.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
