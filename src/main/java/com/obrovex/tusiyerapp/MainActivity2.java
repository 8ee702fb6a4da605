/*
 * Bridges a Flutter screen to a bound timer service, Serviss. Three event channels each keep one
 * sink, set when Dart listens and cleared when it cancels. Service callbacks and bind events push
 * state, elapsed time and a running flag through those sinks on the UI thread. One method channel
 * takes commands from Dart, starts, binds and stops the service, forwards calls to it and saves
 * subject and duration settings to default SharedPreferences. Replies that need the bound service
 * wait in pendingAnswers until onServiceConnected supplies it, and configureFlutterEngine must run
 * first to set prefs, register every channel and rebind to a service already running.
 */
package com.obrovex.tusiyerapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import io.flutter.Log;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.List;

public class MainActivity2 extends FlutterActivity implements Serviss.TimerListener {
    /**
     * Null until the first onServiceConnected; whenBound guards only the replies that read it, and
     * the other commands call it directly.
     */
    private Serviss service;
    /**
     * Each sink is non-null only while Dart listens on its channel, so every send checks it first.
     */
    EventChannel.EventSink calismaSink;
    EventChannel.EventSink zamanSink;
    EventChannel.EventSink servisDurumSink;

    private String calismaStreamChannel = "com.obrovex.obrovex/calismastream";
    private String zamanStreamChannel = "com.obrovex.obrovex/zamanstream";
    private String servisDurumStreamChannel = "com.obrovex.obrovex/servisdurumstream";
    private String calismaMethodChannel = "com.obrovex.obrovex/calismamethod";

    /**
     * True on connect, but "baslat" also sets it before the bind completes, so it can be true
     * while service is still null; whenBound covers that gap.
     */
    boolean serviceRunning = false;
    SharedPreferences prefs;
    /** Answers that read service, held until the bind under way hands it over. */
    private final List<Runnable> pendingAnswers = new ArrayList<>();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to Serviss.LocalBinder, so this connection only accepts a service
            // that returns that binder type.
            service = ((Serviss.LocalBinder) binder).getService();
            // From here on, onStateChanged and onTimeUpdated receive the service's callbacks.
            service.setListener(MainActivity2.this);
            Log.d("", "Connected to service...");
            serviceRunning = true;
            notifyServiceState();
            // Queued replies run only after service is assigned, so each one sees a bound service;
            // clearing afterwards makes each run once.
            for (Runnable answer : pendingAnswers)
                answer.run();
            pendingAnswers.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("", "Service disconnected");
            serviceRunning = false;
            notifyServiceState();
        }
    };

    /**
     * Only one sink per channel is held; a new listen replaces the old sink. The time and
     * service-state streams below follow the same pattern.
     */
    private void setupCalismaStream(FlutterEngine flutterEngine) {
        EventChannel calismaStream = new EventChannel(flutterEngine.getDartExecutor(), calismaStreamChannel);

        calismaStream.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                Log.d("event listenn geldi", "");
                calismaSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                Log.d("event on cancel geldi", "");
                calismaSink = null;
            }
        });
    }

    private void setupZamanStream(FlutterEngine flutterEngine) {
        EventChannel zamanStream = new EventChannel(flutterEngine.getDartExecutor(), zamanStreamChannel);

        zamanStream.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                Log.d("event listenn geldi", "");
                zamanSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                Log.d("event on cancel geldi", "");
                zamanSink = null;
            }
        });
    }

    private void setupServisDurumStream(FlutterEngine flutterEngine) {
        EventChannel servisDurumStream = new EventChannel(flutterEngine.getDartExecutor(), servisDurumStreamChannel);

        servisDurumStream.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                Log.d("event listenn geldi", "");
                servisDurumSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                Log.d("event on cancel geldi", "");
                servisDurumSink = null;
            }
        });
    }

    private void setupMethodChannel(FlutterEngine flutterEngine) {
        MethodChannel calismaMethod = new MethodChannel(flutterEngine.getDartExecutor(), calismaMethodChannel);
        calismaMethod.setMethodCallHandler(
                (call, result) -> {
                    switch (call.method) {
                        case "calisma_durumu":
                            // If the service is running but not yet bound, the reply is queued; if
                            // it is not running, 2 is sent without touching service.
                            if (serviceRunning) {
                                whenBound(() -> result.success(service.state));
                            } else {
                                result.success(2);
                            }
                            break;
                        case "baslat":
                            // Starts and binds, then 750 ms later replies with startSession, or
                            // queues the reply if the bind has not connected yet.
                            if(!serviceRunning) {
                                startTimerService();
                                // Give the service time to bind before starting the session. A
                                // bind that takes longer holds the answer until it completes.
                                new Handler().postDelayed(
                                        () -> whenBound(() -> result.success(service.startSession())),
                                        750);
                                // Set before the bind completes, so a second "baslat" in that gap
                                // skips a second start and goes to whenBound below instead.
                                serviceRunning = true;
                                notifyServiceState();
                                // Returns rather than breaks because the reply is sent later from
                                // the posted runnable.
                                return;
                            }
                            whenBound(() -> result.success(service.startSession()));
                            break;
                        case "durdur":
                            // These four commands call the service directly and reply with an
                            // empty string.
                            service.startBreak();
                            result.success("");
                            break;
                        case "devam":
                            service.resumeSession();
                            result.success("");
                            break;
                        case "molayi_durdur":
                            service.endBreak();
                            result.success("");
                            break;
                        case "duraklat":
                            service.pauseSession();
                            result.success("");
                            break;
                        case "servis_durumu":
                            // Reports the flag, which can already be true before the bind has
                            // connected.
                            result.success(serviceRunning);
                            break;
                        case "servisi_baslat":
                            // Replies at once without waiting for the bind; Dart learns of the
                            // connection through the service-state stream.
                            if (!serviceRunning)
                                startTimerService();
                            result.success("");
                            break;
                        case "servisi_durdur":
                            // In state 0 or 1 a break is started before the service is stopped.
                            if(service.state == 0 || service.state == 1) {
                                service.startBreak();
                            }
                            stopTimerService();
                            result.success("");
                            break;
                        case "ders_degistir":
                            try{
                                // A missing or non-integer argument throws while unboxing here.
                                // The catch logs it and answers with an error.
                                int ders_id = call.argument("ders_id");

                                // The id is saved before the service is told, so if selectSubject
                                // throws, the preference is already written and Dart still gets an
                                // error.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("calisilan_ders_id", ders_id);
                                editor.apply();

                                service.selectSubject(ders_id);
                                result.success(0);
                            }catch (Exception e){
                                Log.e("hata", e.toString());
                                result.error("hata", e.toString(), null);
                            }
                            break;
                        case "ders_sureleri_degistir":
                            try{
                                // All five arguments are unboxed before any write, so a missing
                                // one throws before prefs or the service change.
                                int ders_suresi = call.argument("ders_suresi");
                                int mola_suresi = call.argument("mola_suresi");
                                boolean sesVarMi = call.argument("ses_var_mi");
                                boolean molaUyari = call.argument("molada_uyari");
                                int titresimSayisi = call.argument("titresim_sayisi");

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("ders_suresi", ders_suresi);
                                editor.putInt("mola_suresi", mola_suresi);
                                editor.putBoolean("ses_ayari", sesVarMi);
                                editor.putBoolean("molada_uyari", molaUyari);
                                editor.putInt("titresim_sayisi", titresimSayisi);
                                editor.apply();

                                // The argument order differs from the write order above: sound
                                // flag, then vibration count, then the break-warning flag.
                                service.configure(ders_suresi, mola_suresi, sesVarMi, titresimSayisi, molaUyari);

                                result.success(0);
                            }catch (Exception e){
                                Log.e("hata", e.toString());
                                result.error("hata", e.toString(), null);
                            }
                            break;
                        case "suanki_calismayi_getir":
                            // Replies with the session id only in state 0 with a current session,
                            // and -1 in every other case.
                            if(service.state == 0 && service.currentSession != null)
                                result.success(service.currentSession.getId());
                            else
                                result.success(-1);
                            break;
                    }
                }
        );
    }

    /**
     * Sends serviceRunning to Dart, and is called after every change to that flag.
     */
    void notifyServiceState() {
        if (servisDurumSink != null) {
            // This is posted to the UI thread because Flutter event sinks must be called on the
            // platform main thread, and service callbacks may arrive on other threads. Dart may
            // cancel in between, so the sink is checked again there.
            runOnUiThread(() -> {
                if (servisDurumSink != null) servisDurumSink.success(serviceRunning);
            });
        }
    }

    /** Runs the answer now if the service is bound, else once onServiceConnected has it. */
    private void whenBound(Runnable answer) {
        // Both this and onServiceConnected run on the main thread, so the list needs no locking.
        if (service != null)
            answer.run();
        else
            pendingAnswers.add(answer);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // prefs is set before the handlers are registered because the settings commands write to
        // it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        setupCalismaStream(flutterEngine);
        setupZamanStream(flutterEngine);
        setupServisDurumStream(flutterEngine);
        setupMethodChannel(flutterEngine);

        // The static check lets a new activity notice a service started earlier; startTimerService
        // then issues a start and binds to it.
        serviceRunning = Serviss.isRunning();
        Log.e("seriviss calisiyor mu:", serviceRunning ? "true" : "false");
        // Reattach to a service that is already running
        if(serviceRunning)
            startTimerService();

        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    @Override
    public void onStateChanged(int state) {
        // The sink is checked again inside the posted runnable because Dart may cancel before it
        // runs.
        if(calismaSink != null)
            runOnUiThread(() -> {
                if (calismaSink != null) calismaSink.success(state);
            });
    }

    private void startTimerService() {
        Intent intent = new Intent(getApplicationContext(), Serviss.class);

        // From Android 8 a started background service has to go through startForegroundService,
        // and the service must then call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // Binding after starting keeps the service alive once it is unbound, since it was also
        // started.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopTimerService() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only on Android 8 and later is the session stopped before the stop request.
            service.stopSession();
            intent = new Intent( getApplicationContext(), Serviss.class);
        }else{
            intent = new Intent( getApplicationContext(), Serviss.class);
        }
        // Released first, so that the stop destroys the service; a second stop finds it unbound.
        if (serviceRunning)
            unbindService(serviceConnection);
        stopService(intent);
        serviceRunning = false;
        notifyServiceState();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only when the flag says a binding exists, because unbinding a connection that is
        // not bound throws; the started service keeps running.
        if (serviceRunning)
            unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onTimeUpdated(long time) {
        // Same double null check as notifyServiceState, with the time value forwarded unchanged.
        if(zamanSink != null) {
            Log.d("event null degil", "");
            runOnUiThread(() -> {
                if (zamanSink != null) zamanSink.success(time);
            });
        }
    }
}
