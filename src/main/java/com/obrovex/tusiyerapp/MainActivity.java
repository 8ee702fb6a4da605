/*
 * Connects the Flutter UI to the study timer. Two method channels take Dart commands and two event
 * channels push the running flag and time values back. configureFlutterEngine wires every channel
 * and reads the running flag. Work commands go to NotificationController, and basla and kapat also
 * start or stop BildirimService and broadcast the new serviceRunning value. While the activity is
 * resumed it is a property listener on the controller and relays "zaman_degisti" values to the
 * zaman stream. Both sinks exist only while a Dart listener is attached, so every push checks them
 * for null.
 */
package com.obrovex.tusiyerapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.obrovex.tusiyerapp.BildirimService.NotificationController;

import io.flutter.Log;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class MainActivity extends FlutterActivity implements PropertyChangeListener {

    private String workChannel = "com.obrovex.obrovex/calismamethod";
    private String paymentChannel = "com.obrovex.obrovex/odememethod";

    SharedPreferences prefs;
    PurchaseManager paymentHandler;
    /**
     * Cached copy of NotificationController.isRunning(). It is refreshed in configureFlutterEngine
     * and onResume and flipped by basla and kapat, and it decides whether basla starts the service
     * or only calls start on the controller.
     */
    boolean serviceRunning = false;
    /**
     * Set only between onListen and onCancel of the servisdurumstream. Null means no Dart
     * listener, and the push is skipped.
     */
    EventChannel.EventSink servisDurumSink;
    EventChannel.EventSink zamanSink;
    /** Runs the delayed stops of "kapat"; a new start cancels those still pending. */
    private final Handler stopHandler = new Handler();

    /**
     * Each handler only stores or clears its sink, so a value produced before Dart subscribes is
     * dropped, not queued.
     */
    private void setupStreams(FlutterEngine engine) {
        new EventChannel(engine.getDartExecutor(), "com.obrovex.obrovex/servisdurumstream").setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                servisDurumSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                servisDurumSink = null;
            }
        });
        new EventChannel(engine.getDartExecutor(), "com.obrovex.obrovex/zamanstream").setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                zamanSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                zamanSink = null;
            }
        });
    }

    /**
     * A method name that matches no case falls out of the switch and result is never called for
     * it.
     */
    private void setupWorkChannel(FlutterEngine engine) {
        MethodChannel channel = new MethodChannel(engine.getDartExecutor(), workChannel);
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "basla":
                    Log.e("aaaaaa:", "bbbbb");
                    // The first basla starts the service and reports the new state. A later basla
                    // while the flag is set only tells the controller to start.
                    if (!serviceRunning) {
                        startTimerService();
                        serviceRunning = true;
                        notifyStateChanged();
                        result.success(0);
                    } else {
                        NotificationController.getInstance().start();
                        result.success(0);
                    }
                    break;
                case "duraklat":
                    NotificationController.getInstance().pause();
                    result.success("");
                    break;
                case "mola":
                    NotificationController.getInstance().startBreak();
                    result.success("");
                    break;
                case "molayi_durdur":
                    NotificationController.getInstance().endBreak();
                    result.success("");
                    break;
                case "devam":
                    NotificationController.getInstance().resume();
                    result.success("");
                    break;
                case "durdur":
                    NotificationController.getInstance().stop();
                    result.success("");
                    break;
                // Stops in two steps: the controller is told at once, and the real stopService
                // runs 750 ms later through stopHandler. A basla inside that window clears the
                // pending stops in startTimerService.
                case "kapat":
                    NotificationController.getInstance().stopService();
                    stopHandler.postDelayed(() -> stopTimerService(), 750);
                    serviceRunning = false;
                    notifyStateChanged();
                    stopTimerService();
                    result.success("");
                    break;
                case "servis_durumu":
                    // Answers from the cached flag rather than asking the controller.
                    result.success(serviceRunning);
                    break;
                case "ders_degistir":
                case "ders_sureleri_degistir":
                    // Both branches write the preferences before telling the controller to reload.
                    // apply() updates the in-memory preferences at once, so the reload that
                    // follows reads the new values.
                    try {
                        if (call.method.equalsIgnoreCase("ders_degistir")) {
                            // A missing or non-integer argument throws while unboxing. The catch
                            // below logs it and answers with an error.
                            int course = call.argument("ders_id");
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("calisilan_ders_id", course);
                            editor.apply();
                            NotificationController.getInstance().refreshLesson();
                            result.success(0);
                        } else {
                            // All five arguments are unboxed before the editor is opened, so one
                            // missing value aborts the whole update and no preference is written.
                            int lesson = call.argument("ders_suresi");
                            int mola = call.argument("mola_suresi");
                            boolean sesVarmi = call.argument("ses_var_mi");
                            boolean molaArasindaUyari = call.argument("molada_uyari");
                            int titresimSayisi = call.argument("titresim_sayisi");

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("ders_suresi", lesson);
                            editor.putInt("mola_suresi", mola);
                            editor.putBoolean("ses_ayari", sesVarmi);
                            editor.putBoolean("molada_uyari", molaArasindaUyari);
                            editor.putInt("titresim_sayisi", titresimSayisi);
                            editor.apply();
                            NotificationController.getInstance().loadPreferences();
                            result.success(0);
                        }
                    } catch (Exception w) {
                        Log.e("hata", w.toString());
                        result.error("hata", w.toString(), null);
                    }
                    break;
            }
        });
    }

    private void setupPaymentChannel(FlutterEngine engine) {
        MethodChannel channel = new MethodChannel(engine.getDartExecutor(), paymentChannel);
        // Only "odeme" is handled. The result is passed to PurchaseManager and is not answered
        // here.
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "odeme":
                    String id = call.argument("odeme_id");
                    String token = call.argument("token");
                    paymentHandler.launchPurchase(id, token, result, true);
                    break;
            }
        });
    }

    private void syncRunningState() {
        // Re-reads the flag, because the service can change state while the activity is paused.
        serviceRunning = NotificationController.getInstance().isRunning();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {

        // prefs must be set before any work-channel call arrives, because ders_degistir and
        // ders_sureleri_degistir write through it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        paymentHandler = new PurchaseManager(this, engine);
        setupWorkChannel(engine);
        setupPaymentChannel(engine);
        setupStreams(engine);
        serviceRunning = NotificationController.getInstance().isRunning();
        GeneratedPluginRegistrant.registerWith(engine);
    }

    private void startTimerService() {
        // Clears stops still pending from kapat, so a quick restart is not undone 750 ms later by
        // an old stop.
        stopHandler.removeCallbacksAndMessages(null);
        Intent serviceIntent = new Intent(MainActivity.this, BildirimService.class);
        startService(serviceIntent);
        NotificationController.getInstance().setRunning(true);
    }

    /**
     * The controller's running flag is cleared at once and again when the delayed stopService
     * runs.
     */
    private void stopTimerService() {
        NotificationController.getInstance().stopService();
        stopHandler.postDelayed(() -> {
            Intent serviceIntent = new Intent(getApplicationContext(), BildirimService.class);
            stopService(serviceIntent);
            NotificationController.getInstance().setRunning(false);
        }, 750);
        NotificationController.getInstance().setRunning(false);
    }

    void notifyStateChanged() {
        // Checked twice, before posting and again on the UI thread, because onCancel can clear the
        // sink in between.
        if (servisDurumSink != null) {
            runOnUiThread(() -> {
                if (servisDurumSink != null) servisDurumSink.success(serviceRunning);
            });
        }
    }


    @Override
    protected void onPause() {
        // Detaches before pausing so no ticks reach the activity in the background. onResume
        // re-attaches after syncing the flag.
        NotificationController.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        syncRunningState();
        NotificationController.getInstance().addListener(this);
        super.onResume();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Ticks come on the service's timer thread; the sink is called on the UI thread.
        if (evt.getPropertyName().equals("zaman_degisti") && zamanSink != null) {
            runOnUiThread(() -> {
                if (zamanSink != null) zamanSink.success(evt.getNewValue());
            });
        }
    }
}
