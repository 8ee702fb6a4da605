/*
 * Runs a study timer as a foreground service. It counts work sessions and breaks, shows them in a
 * custom notification and records each session through SessionDatabase. A one-second Timer calls
 * onTick, which derives elapsed or remaining seconds from wall-clock times. Notification buttons
 * and TimerState action events move the int state through startSession, pauseWork, resumeWork,
 * startBreak, endBreak and stopSession. TimerState is a process-wide singleton that carries state
 * changes and time values to its listeners, and the service is one of them. onStartCommand must
 * run before any transition, because it builds the notificationViews that every transition writes
 * to.
 */
package com.obrovex.tusiyerapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obrovex.tusiyerapp.BildirimService.NotificationController;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class SayacService extends Service implements PropertyChangeListener {
    private SessionDatabase sessionRepo;
    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The single RemoteViews that every transition and tick edits. It is created in
     * showForegroundNotification and is null before onStartCommand.
     */
    private RemoteViews notificationViews;
    private BroadcastReceiver startReceiver;
    private BroadcastReceiver pauseReceiver;
    private NotificationManagerCompat channelManager;
    /**
     * Non-null while ticking. Its own thread calls onTick each second.
     */
    private Timer ticker;


    /**
     * Lazily created singleton around a PropertyChangeSupport. It fires "durum_degisti" with the
     * new state and "zaman_degisti" with seconds. The old value is always null, so
     * PropertyChangeSupport fires even when the value did not change.
     */
    public static class TimerState {
        private PropertyChangeSupport support;
        private int state;
        private static TimerState instance = null;

        private TimerState() {
            this.support = new PropertyChangeSupport(this);
            this.state = 0;
        }

        /**
         * Set true at the end of onStartCommand and false in onDestroy.
         */
        private AtomicBoolean running = new AtomicBoolean(false);

        public static TimerState getInstance() {
            if (instance == null) {
                instance = new TimerState();
            }
            return instance;
        }

        private void fireState(int newState) {
            support.firePropertyChange("durum_degisti", null, newState);
        }

        public void setState(int state) {
            this.state = state;
            fireState(this.state);
        }

        public void setElapsed(long seconds) {
        }

        public void addListener(PropertyChangeListener listener) {
            support.addPropertyChangeListener(listener);
        }

        public void fireElapsed(long seconds) {

            support.firePropertyChange("zaman_degisti", null, seconds);
        }
    }


    String channelId = "obrovex-chanel";

    NotificationChannel channel;

    //Time Data
    private int courseId = 0;
    String lessonName = "";
    /**
     * Minutes. onTick multiplies it by 60 to compare with elapsed seconds, and breakDuration is
     * used the same way.
     */
    int lessonDuration = 50;
    int breakDuration = 15;
    /**
     * False until the first stopTimer cancels a ticker. After that, startSession restarts the
     * ticker itself.
     */
    boolean autoStart = false;
    // 0: working, 1: paused, 2: stopped, 3: on break
    public int state;
    long breakRemaining = 0;
    /**
     * Wall-clock second the break began. breakRemaining is recomputed from it on every tick.
     */
    long breakStart = 0;
    boolean soundEnabled = false;
    boolean breakWarning = true;
    int vibrationCount = 2;
    /**
     * Wall-clock second the current run segment began. startSession and resumeWork reset it, so
     * elapsed work is pausedTotal plus the time since this second.
     */
    private long sessionStart = 0;
    private long lastSaveTime = 0;
    private long workElapsed = 0;
    /**
     * Work seconds banked at the last pause, so resuming continues from there instead of from
     * zero.
     */
    private long pausedTotal = 0;
    /**
     * Study total read from the database, without the running session. onTick adds workElapsed to
     * it for display.
     */
    private long totalElapsed = 0;
    StudySession currentSession;
    SharedPreferences prefs;

    /**
     * isVibrating blocks a second cycle while one runs, vibrationRounds counts pulses in the
     * current cycle, and alarmPlayed limits the ringtone to once per cycle.
     */
    boolean isVibrating = false;
    boolean alarmPlayed = false;
    int vibrationRounds = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Starts stopped. It reads the same preference keys that MainActivity writes. If no
        // subject matches courseId, lessonName stays empty, and if several match, the last one
        // wins.
        state = 2;

        sessionRepo = new SessionDatabase(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        courseId = prefs.getInt("calisilan_ders_id", 0);
        for (int i = 0; i < Subjects.subjects.size(); i++) {
            if (Subjects.subjects.get(i).subjectId == courseId) {
                lessonName = Subjects.subjects.get(i).subjectName;
            }
        }
        lessonDuration = prefs.getInt("ders_suresi", 50);
        breakDuration = prefs.getInt("mola_suresi", 15);
        soundEnabled = prefs.getBoolean("ses_ayari", false);
        breakWarning = prefs.getBoolean("molada_uyari", true);
        vibrationCount = prefs.getInt("titresim_sayisi", 2);

        loadTotal();
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        stopTimer();
        // If unregistering throws, for instance because onStartCommand never registered the
        // receivers, the error is printed and destruction continues.
        try {
            unregisterReceiver(startReceiver);
            unregisterReceiver(pauseReceiver);
        } catch (Exception w) {
            w.printStackTrace();
        }
        TimerState.getInstance().running.set(false);


        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start adds the service as a TimerState listener again, rebuilds the notification,
        // re-registers both button receivers and restarts the ticker. It then calls startSession,
        // which does nothing unless the state is 2 or 3.
        TimerState.getInstance().addListener(this);
        notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        createNotificationChannel();
        showForegroundNotification();
        // A second start replaces the receivers, so the earlier ones are unregistered first.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            unregisterReceiver(pauseReceiver);
        }
        IntentFilter filterStart = new IntentFilter("com.obrovex.tusiyerapp.bildirim_action_1");
        startReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // First button: from working or paused it ends the session and begins a break.
                // When stopped or on a break it starts a new session.
                if (state == 0 || state == 1) {
                    startBreak(false);
                } else {
                    startSession();
                }

            }
        };
        registerReceiver(startReceiver, filterStart);

        IntentFilter filterPause = new IntentFilter("com.obrovex.tusiyerapp.bildirim_action_2");
        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Second button: toggles pause while working or paused and ends a break early.
                // When stopped it does nothing.
                if (state == 0) {
                    pauseWork();
                } else if (state == 1) {
                    resumeWork();
                } else if (state == 3) {
                    endBreak();
                }

            }
        };
        registerReceiver(pauseReceiver, filterPause);


        showForegroundNotification();


        startTimer();
        TimerState.getInstance().running.set(true);
        startSession();
        // With START_NOT_STICKY the system does not recreate the service after killing it until it
        // is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        Log.e("0000", "1111");
        // TimerState also delivers this service's own "durum_degisti" and "zaman_degisti" events.
        // Those are ignored, and only NotificationController's action codes below are acted on.
        if (event.getPropertyName().equals("aksiyon_gerceklesti")) {
            // The cast unboxes the new value, so these events must carry an Integer.
            switch ((int) event.getNewValue()) {
                case NotificationController.ILK_BASLA:
                    startSession();
                    break;
                case NotificationController.TAM_DURDUR:
                    startBreak(false);
                    break;
                case NotificationController.GECICI_DURDUR:
                    pauseWork();
                    break;
                case NotificationController.DEVAM_ET:
                    resumeWork();
                    break;
                case NotificationController.DERSE_DONDUK:
                    endBreak();
                    break;
                case NotificationController.DERSI_YENILE:
                    loadLesson();
                    break;
                case NotificationController.AYARLARI_YUKLE:
                    loadSettings();
                    break;
                case NotificationController.ZAMANLAYICIYI_BITIR:
                    stopSession();
                    break;
                default:
                    Log.e("bbbbb", "cccccc");
            }
        }
    }

    private String formatTime(long secondsLeft) {
        // Negative input shows as 00:00, and hours appear only from one hour up. Example: 3725
        // gives 1 hour, leaving 125, so 2 minutes and 5 seconds, "01:02:05". 125 alone gives
        // "02:05".
        if (secondsLeft <= 0) {
            secondsLeft = 0;
        }
        String time = "";
        if (secondsLeft >= 60 * 60) {
            long hours = secondsLeft / 3600;
            secondsLeft -= hours * 60 * 60;
            time += ("" + ((hours < 10) ? "0" + hours : "" + hours) + ":");
        }
        long minutes = secondsLeft / 60;
        long seconds = secondsLeft - 60 * minutes;
        time += ("" + ((minutes < 10) ? "0" + minutes : "" + minutes) + ":");
        time += ("" + ((seconds < 10) ? "0" + seconds : "" + seconds));
        return time;
    }

    private synchronized void showForegroundNotification() {
        // Builds the builder and RemoteViews from scratch, with labels chosen by the current
        // state. It wires the two buttons to the broadcasts that the receivers in onStartCommand
        // listen for, and a tap on the body opens MainActivity. Calling it again resets the shown
        // time to 00:00.
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_notfication);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setSound(null);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationViews = new RemoteViews(this.getPackageName(), R.layout.kronometre_bildirim_eski_eski);

        notificationViews.setTextViewText(R.id.bildirim_baslik, state == 0 ? "Ders Çalışlıyor:" : "Mola:");
        notificationViews.setTextViewText(R.id.bildirim_ders, this.lessonName);
        notificationViews.setTextViewText(R.id.bildirim_zaman, "00:00");
        notificationViews.setTextViewText(R.id.bildirim_toplam_zaman, formatTime(totalElapsed));

        notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text, state == 0 ? "Mola" : "Başlat");

        notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text, state == 0 ? "Duraklat" : "");
        notificationViews.setTextViewText(R.id.bildirim_zaman, "00:00");
        Intent startIntent = new Intent("com.obrovex.tusiyerapp.bildirim_action_1", null);
        PendingIntent startPendingIntent = PendingIntent.getBroadcast(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pauseIntent = new Intent("com.obrovex.tusiyerapp.bildirim_action_2", null);
        // Both broadcasts use request code 0 but differ in action, so they stay separate
        // PendingIntents.
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationViews.setOnClickPendingIntent(R.id.bildirim_btn_durdur, startPendingIntent);
        notificationViews.setOnClickPendingIntent(R.id.bildirim_btn_duraklat, pausePendingIntent);
        notificationBuilder.setCustomContentView(notificationViews);
        Intent resultIntent = new Intent(SayacService.this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, PendingIntent.FLAG_UPDATE_CURRENT, resultIntent, 0);
        notificationBuilder.setContentIntent(resultPendingIntent);
        Notification notification = notificationBuilder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;
        // Uses the same id as updateNotification, so later notify calls replace this notification
        // instead of adding another.
        startForeground(590156112, notificationBuilder.build());
    }

    private void loadTotal() {
        // Called at creation and after each finishSession, so the total picks up the work seconds
        // just written.
        totalElapsed = sessionRepo.getTotalStudyTime();
    }

    // onTick runs on the ticker's thread and the buttons' commands on the main thread; both hold the
    // service's lock, so neither sees the other half done.
    private synchronized void onTick() {
        // Working: elapsed is rebuilt each tick from the wall clock, so a late or missed tick
        // loses nothing. Example: pausedTotal 600, sessionStart 1000 and now 1300 give workElapsed
        // 900.
        if (state == 0) {
            long nowSeconds = System.currentTimeMillis() / 1000;
            workElapsed = (pausedTotal + nowSeconds - sessionStart);
            long total = totalElapsed + workElapsed;
            notificationViews.setTextViewText(R.id.bildirim_toplam_zaman, formatTime(total));
            notificationViews.setTextViewText(R.id.bildirim_zaman, formatTime(workElapsed));
            // Hard cap: past 8100 seconds (2 h 15 min) the session is finished, a break starts and
            // the alerts run.
            if (workElapsed > 60 * 60 * 2 + 15 * 60) {
                this.startBreak(false);
                if (vibrationCount > 0 && !this.isVibrating) {
                    this.vibrate();
                }
                if (this.soundEnabled) {
                    this.playAlarm();
                }
                notificationViews.setTextViewText(R.id.bildirim_baslik, "En fazla 2 saat 15 dk çalışabilirsin :) :)");

            }
            // The lesson-end alert fires only in a five-second window. With 50 minutes that is
            // ticks from 3001 to 3004 seconds. isVibrating and alarmPlayed stop those ticks from
            // restarting a cycle that is still running.
            if (workElapsed > lessonDuration * 60 && workElapsed < (lessonDuration * 60 + 5)) {
                if (vibrationCount > 0 && !this.isVibrating) {
                    this.vibrate();
                }
                if (this.soundEnabled) {
                    this.playAlarm();
                }
                notificationViews.setTextViewText(R.id.bildirim_baslik, "Der Süresi Doldu :) :)");
            }
            TimerState.getInstance().fireElapsed(workElapsed);
            updateNotification();
            // Writes progress to the database at most about every 20 seconds, so at any time only
            // about that much work is unsaved.
            if (nowSeconds - lastSaveTime > 20) {
                if (currentSession != null) {
                    Log.d("guncelleniyor", "calisma");
                    lastSaveTime = nowSeconds;
                    try {

                        sessionRepo.updateDuration(currentSession.getId(), workElapsed);
                    } catch (Exception w) {
                        w.printStackTrace();
                    }
                }
            }
        } else if (state == 3) {
            long nowSeconds = System.currentTimeMillis() / 1000;
            // Break: remaining seconds count down from breakDuration minutes. Example: 15 minutes
            // and 100 seconds since breakStart leave 800. At zero or below the break ends, with
            // alerts only when breakWarning is set.
            breakRemaining = breakDuration * 60 - (nowSeconds - breakStart);
            notificationViews.setTextViewText(R.id.bildirim_zaman, formatTime(breakRemaining));
            if (breakRemaining <= 0) {
                this.endBreak();
                if (breakWarning) {
                    if (vibrationCount > 0 && !this.isVibrating) {
                        this.vibrate();
                    }
                    if (this.soundEnabled) {
                        this.playAlarm();
                    }
                }
            }
            // During a break listeners get remaining seconds. In the working branch they get
            // elapsed work seconds.
            TimerState.getInstance().fireElapsed(breakRemaining);

            updateNotification();
        }

    }

    synchronized int startSession() {
        // Only from stopped or on break. In any other state it returns -1 and changes nothing.
        if (state != 2 && state != 3) {
            return -1;
        }
        isVibrating = false;
        alarmPlayed = false;
        // Inserts a new session row stamped with the current second and course, then resets the
        // work counters and switches to working. The ticker is restarted only when autoStart shows
        // stopTimer cancelled it earlier.
        sessionStart = System.currentTimeMillis() / 1000;
        StudySession session = new StudySession();
        session.setFirstStart(sessionStart);
        session.setStartTime(sessionStart);
        session.setSubjectId(courseId);
        session.setStatus(0);
        session.setDuration(0L);
        session.setPreviousDuration(0L);
        session.setSyncFlag(0);

        sessionRepo.insertSession(session);
        currentSession = session;
        lastSaveTime = sessionStart;
        workElapsed = 0;
        pausedTotal = 0;

        notificationViews.setTextViewText(R.id.bildirim_baslik, "Ders Çalışılıyor:");
        notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text, "Mola");
        notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text, "Duraklat");
        notificationViews.setTextViewText(R.id.bildirim_zaman, "00:00");
        state = 0;
        TimerState.getInstance().setState(state);
        updateNotification();
        if (autoStart) {
            startTimer();
        }
        return currentSession.getId();
    }

    synchronized void startBreak(boolean zorunlu) {
        // No vibration may follow the study's alert to re-arm the sound, so a break does it.
        alarmPlayed = false;
        long nowSeconds = System.currentTimeMillis() / 1000;
        // currentSession must already exist, so a break can only follow startSession. The row is
        // closed with the work seconds of the last tick and the current courseId.
        sessionRepo.finishSession(currentSession.getId(), workElapsed, nowSeconds, courseId);
        loadTotal();
        // With a nonzero break length and no force, it enters state 3 and the ticker keeps
        // running. A forced call from stopSession, or a zero breakDuration, goes straight to
        // stopped and cancels the ticker.
        if (breakDuration != 0 && !zorunlu) {
            notificationViews.setTextViewText(R.id.bildirim_baslik, "Mola:");
            notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text, "Başlat");
            notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text, "Molayı Durdur");
            state = 3;
            breakRemaining = 0;
            breakStart = System.currentTimeMillis() / 1000;
            TimerState.getInstance().setElapsed(breakStart);
        } else {
            notificationViews.setTextViewText(R.id.bildirim_baslik, "Mola:");
            notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text, "Başlat");
            notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text, "");
            state = 2;
            stopTimer();
        }
        TimerState.getInstance().setState(state);

        updateNotification();
    }

    synchronized void resumeWork() {
        // A new segment starts now and pausedTotal carries the earlier work, so onTick continues
        // from where pauseWork stopped. The new start time is stored on the row.
        sessionStart = System.currentTimeMillis() / 1000;
        workElapsed = pausedTotal;
        state = 0;
        sessionRepo.updateStartTime(currentSession.getId(), sessionStart);
        notificationViews.setTextViewText(R.id.bildirim_baslik, "Ders Çalışılıyor:");
        notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text, "Mola");
        notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text, "Duraklat");
        notificationViews.setTextViewText(R.id.bildirim_zaman, formatTime(pausedTotal));

        TimerState.getInstance().setState(state);

        updateNotification();
    }

    synchronized void pauseWork() {
        // Banks the seconds from the last tick and marks the row paused. The ticker keeps running,
        // but onTick does nothing in state 1.
        pausedTotal = workElapsed;
        sessionRepo.markPaused(currentSession.getId(), workElapsed);
        notificationViews.setTextViewText(R.id.bildirim_baslik, "Duraklatıldı:");
        notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text, "Mola");
        notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text, "Devam");
        state = 1;
        TimerState.getInstance().setState(state);

        updateNotification();
    }

    synchronized void endBreak() {
        // Goes to stopped, not back to working, and leaves the ticker running. The next session
        // starts through startSession.
        state = 2;
        notificationViews.setTextViewText(R.id.bildirim_baslik, "Mola Bitti :) :)");
        notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text, "Başlat");
        notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text, "");
        notificationViews.setTextViewText(R.id.bildirim_zaman, "00:00");
        breakRemaining = 0;
        breakStart = 0;

        TimerState.getInstance().fireElapsed(workElapsed);
        TimerState.getInstance().setState(state);
        updateNotification();
    }

    void updateNotification() {
        // The builder's content view is the shared notificationViews, so this reposts every edit
        // made since the last call.
        notificationManager.notify(590156112, this.notificationBuilder.build());
    }

    void createNotificationChannel() {
        channelManager = NotificationManagerCompat.from(this);
        // Channels exist only from API 26. Older versions use the builder's own sound and priority
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(channelId, "Study Timer", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("");
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channelManager.createNotificationChannel(channel);

        }
    }

    void stopSession() {
        // Finishes a work or paused session without a break (forced startBreak), or closes a
        // running break. It then forces stopped, cancels the ticker and removes the foreground
        // notification.
        if (state == 0 || state == 1) {
            this.startBreak(true);
        } else if (state == 3) {
            this.endBreak();
        }
        state = 2;
        stopTimer();
        TimerState.getInstance().setState(state);

        stopForeground(true);
    }

    void playAlarm() {
        // Plays at most once until alarmPlayed is reset by startSession, startBreak or by the end
        // of a vibration cycle.
        if (!this.alarmPlayed) {
            this.alarmPlayed = true;
            try {

                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception w) {
                w.printStackTrace();
            }
        }
    }

    public void loadLesson() {
        // Refreshes the course and the shown name. The running session's row gets the new courseId
        // only when startBreak finishes it.
        courseId = prefs.getInt("calisilan_ders_id", 0);
        for (int i = 0; i < Subjects.subjects.size(); i++) {
            if (Subjects.subjects.get(i).subjectId == courseId) {
                lessonName = Subjects.subjects.get(i).subjectName;
            }
        }
        notificationViews.setTextViewText(R.id.bildirim_ders, this.lessonName);
        updateNotification();
    }

    public void loadSettings() {
        // onTick reads these fields every second, so new values apply from the next tick. A
        // changed lessonDuration moves the lesson-end window.
        lessonDuration = prefs.getInt("ders_suresi", 50);
        breakDuration = prefs.getInt("mola_suresi", 15);
        soundEnabled = prefs.getBoolean("ses_ayari", false);
        breakWarning = prefs.getBoolean("molada_uyari", true);
        vibrationCount = prefs.getInt("titresim_sayisi", 2);
    }

    public void startTimer() {
        // Replaces any existing ticker. The first run is immediate, then every 1000 ms on the
        // Timer's own thread.
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        ticker = new Timer();
        ticker.schedule(new TimerTask() {
            @Override
            public void run() {
                onTick();
            }
        }, 0, 1000);
    }

    void stopTimer() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
            // The next startSession starts it again.
            autoStart = true;
        }
    }

    void vibrate() {
        // Each call gives one 250 ms pulse and reschedules itself on the main looper 2 s later
        // until the cycle ends. Example: with vibrationCount 2, rounds 1 and 2 reschedule, and
        // round 3 ends the cycle, clearing isVibrating, re-arming the alarm and resetting the
        // round count.
        isVibrating = true;
        vibrationRounds++;
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(250);
        }
        if (vibrationRounds <= vibrationCount) {

            Handler vibrationHandler = new Handler(Looper.getMainLooper());
            vibrationHandler.postDelayed(this::vibrate, 2000);
        } else {
            isVibrating = false;
            alarmPlayed = false;
            vibrationRounds = 0;
        }
    }

}
