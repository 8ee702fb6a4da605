/*
 * Runs a foreground study timer shown as an ongoing notification with two chronometers: one for
 * the current session or break and one for the running total of study time. Commands arrive as
 * "aksiyon_gerceklesti" events from the NotificationController singleton, which onStartCommand
 * subscribes this service to. propertyChange passes each command to a method that sets state and
 * edits the shared RemoteViews, then re-posts the notification. A one-second Timer calls
 * updateTimer, which works out elapsed seconds from the wall clock and offset, raises vibration
 * and sound alerts at thresholds, and publishes the value as "zaman_degisti".
 * showForegroundNotification must run before any state method, and startStudy anchors the clock on
 * the last session read from SessionDatabase.
 */
package com.obrovex.tusiyerapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class BildirimService extends Service implements PropertyChangeListener {

    private NotificationCompat.Builder builder;
    /**
     * Created in showForegroundNotification and attached to builder as both content views, so
     * edits made here appear on the next updateNotification call.
     */
    private RemoteViews notificationViews;
    private NotificationManagerCompat notificationManager;
    /**
     * Used only by createChannel; notificationManager does the posting.
     */
    private NotificationManagerCompat channelManager;
    /**
     * At most one Timer is kept, because startTimer cancels the previous one first and stopTimer
     * nulls it.
     */
    private Timer zamanlayici;
    private SessionDatabase mSessionDatabase;
    StudySession session;
    NotificationChannel channel;
    SharedPreferences prefs;
    /**
     * The builder and, from Android O on, the channel made in createChannel share this id, so
     * notifications land in that silent channel.
     */
    String channelId = "obrovex-chanel";

    private int selectedSubjectId = 0;
    String selectedSubjectName = "";
    /**
     * Epoch seconds at which the current run began: the session's start time in startStudy, or the
     * resume moment in resumeStudy.
     */
    private long offset = 0;
    /**
     * Minutes; courseLength * 60 is the study-alert threshold in seconds, and breakLength * 60 is
     * the break length.
     */
    int courseLength = 50;
    int breakLength = 15;
    /**
     * breakLeft is the seconds remaining in the break; breakStart is the epoch second the break
     * began, 0 when no break runs.
     */
    long breakLeft = 0;
    long breakStart = 0;
    boolean alert = false;
    boolean breakAlert = true;
    /**
     * Number of extra pulses after the first in a vibrate chain; 0 turns vibration off in
     * updateTimer.
     */
    int vibration = 2;
    /**
     * startStudy and resumeStudy set 0, pauseStudy sets 1, stopStudy, endBreak and
     * stopTimerService set 2, startBreak sets 3; updateTimer acts only on 0 and 3.
     */
    public int state;
    /**
     * vibrationsDone counts pulses in the running chain; vibrating stays true until the chain's
     * last pulse, so updateTimer starts no second chain.
     */
    int vibrationsDone = 0;
    boolean vibrating = false;

    /**
     * timeInSeconds is the session's elapsed study time with paused spans left out. stoppedTime
     * holds it at the last pause. totalStudyTime is the stored total from the database and serves
     * as the base of the total chronometer.
     */
    private long timeInSeconds = 0;
    private long stoppedTime = 0;
    private long totalStudyTime = 0;

    /**
     * This creates the builder and the custom view. Every other state method edits
     * notificationViews in place, so this must run before any of them.
     */
    private synchronized void showForegroundNotification() {
        builder = new NotificationCompat.Builder(BildirimService.this, channelId);
        builder.setSmallIcon(R.drawable.ic_notfication);
        builder.setAutoCancel(false);
        builder.setSound(null);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        notificationViews = new RemoteViews(getPackageName(), R.layout.kronometre_bildirim_kullanilan);
        // Both chronometers start from zero now; startStudy moves their bases once a session is
        // found.
        notificationViews.setChronometer(R.id.kronometre_zaman, SystemClock.elapsedRealtime(), null, true);
        notificationViews.setChronometer(R.id.kronometre_toplam_zaman, SystemClock.elapsedRealtime(), null, true);
        notificationViews.setTextViewText(R.id.bildirim_baslik, state == 0 ? "Ders Çalışlıyor:" : "Mola:");
        notificationViews.setTextViewText(R.id.bildirim_ders, selectedSubjectName);
        builder.setCustomBigContentView(notificationViews);
        builder.setCustomContentView(notificationViews);
        Intent intentOpen = new Intent(this, MainActivity.class);
        intentOpen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, PendingIntent.FLAG_UPDATE_CURRENT, intentOpen, 0);
        builder.setContentIntent(pendingNotificationIntent);
        builder.build().flags = Notification.FLAG_NO_CLEAR;
        // Uses the same id as updateNotification, so every later notify replaces this foreground
        // notification instead of adding one.
        startForeground(590156112, builder.build());
    }

    private void loadTotalElapsed() {
        totalStudyTime = mSessionDatabase.getTotalStudyTime();
    }

    /**
     * This runs once a second on the Timer's background thread. States 1 and 2 do nothing per
     * tick. It holds the service's lock, as propertyChange does, so a tick never sees a command
     * half done.
     */
    private synchronized void updateTimer() {
        if (state == 0) {
            long time = System.currentTimeMillis() / 1000L;
            // Elapsed = time banked before the last pause + seconds since the run began; e.g.
            // paused at 600 s, resumed at T, now T+30 gives 630.
            timeInSeconds = stoppedTime + time - offset;

            // 8100 s is 2 h 15 min; startBreak switches state to 3, so this branch runs on one
            // tick only, though the window check below still sees this tick's value.
            if (timeInSeconds > 8100) {
                startBreak();
                if (vibration > 0 && !vibrating)
                    vibrate();
                if (alert)
                    playAlarm();
                notificationViews.setTextViewText(R.id.bildirim_baslik, "En fazla 2 saat 15 dk çalışabilirsin :) :)");
            }

            // The window is exclusive on both ends. With 50 minutes it covers 3001–3004 s, up to
            // four ticks; the vibrating and isPlaying flags stop these ticks from restarting alerts
            // already running.
            if (timeInSeconds > (long) courseLength * 60 && timeInSeconds < ((long) courseLength * 60) + 5) {
                if (vibration > 0 && !vibrating)
                    vibrate();
                if (alert)
                    playAlarm();
                notificationViews.setTextViewText(R.id.bildirim_baslik, "Der Süresi Doldu :) :)");
            }
            // Every listener gets the value, this service included; propertyChange ignores it
            // because the property name differs.
            NotificationController.getInstance().publishElapsed(timeInSeconds);
        } else if (state == 3) {

            long time = System.currentTimeMillis() / 1000L;
            // Remaining = break length − seconds since breakStart; e.g. a 15-minute break started
            // at B, checked at B+100, gives 900 − 100 = 800.
            breakLeft = (breakLength * 60) - (time - breakStart);

            if (breakLeft <= 0) {
                // endBreak sets state to 2, so later ticks skip this branch and the delayed stop
                // below is posted once per break; endBreak also zeroes breakLeft, so this tick
                // publishes 0 rather than a negative value.
                endBreak();
                if (breakAlert) {
                    if (vibration > 0 && !vibrating)
                        vibrate();
                    if (alert)
                        playAlarm();
                }

                //so we can schedule stopForeground for later
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    stopTimerService();
                }, 11000);
            }

            NotificationController.getInstance().publishElapsed(breakLeft);
        }
    }

    void startStudy() {
        state = 0;
        vibrating = false;
        isPlaying = false;
        // When no session is stored, only the state and the flags change: the views stay as they
        // are and no timer is started.
        session = mSessionDatabase.getLastSession();
        if (session != null) {
            // Treated as epoch seconds, since updateTimer subtracts it from currentTimeMillis /
            // 1000.
            offset = session.getStartTime();
            timeInSeconds = 0;
            stoppedTime = 0;

            notificationViews.setTextViewText(R.id.bildirim_baslik, "Ders Çalışılıyor:");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationViews.setChronometerCountDown(R.id.kronometre_zaman, false);
            }
            // The base lies one second in the past, so the display starts at 0:01; the total is
            // shifted by the stored seconds, e.g. 3600 s makes it start at 1:00:01.
            notificationViews.setChronometer(R.id.kronometre_zaman, SystemClock.elapsedRealtime() - 1000, null, true);
            notificationViews.setChronometer(R.id.kronometre_toplam_zaman, SystemClock.elapsedRealtime() - (totalStudyTime * 1000) - 1000, null, true);
            updateNotification();
            // Restarts the tick schedule; the first tick runs at once.
            startTimer();
        }
    }


    void resumeStudy() {
        // A new run starts now, and the banked stoppedTime carries the earlier elapsed time. The
        // timer kept ticking during the pause, so it is not restarted here.
        offset = System.currentTimeMillis() / 1000L;
        timeInSeconds = stoppedTime;
        state = 0;
        notificationViews.setTextViewText(R.id.bildirim_baslik, "Ders Çalışılıyor:");
        long total = totalStudyTime + timeInSeconds;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationViews.setChronometerCountDown(R.id.kronometre_zaman, false);
        }
        // Setting the base to now minus elapsed makes the chronometer continue from the paused
        // value, e.g. 630 s shows 10:30.
        notificationViews.setChronometer(R.id.kronometre_zaman, SystemClock.elapsedRealtime() - (timeInSeconds * 1000), null, true);
        notificationViews.setChronometer(R.id.kronometre_toplam_zaman, SystemClock.elapsedRealtime() - (total * 1000), null, true);
        updateNotification();
    }

    void pauseStudy() {
        // Banks the elapsed time for resumeStudy. The Timer keeps running, but state 1 makes its
        // ticks do nothing.
        stoppedTime = timeInSeconds;
        notificationViews.setTextViewText(R.id.bildirim_baslik, "Duraklatıldı:");
        long total = totalStudyTime + timeInSeconds;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationViews.setChronometerCountDown(R.id.kronometre_zaman, false);
        }
        // started = false freezes both chronometers at their values.
        notificationViews.setChronometer(R.id.kronometre_zaman, SystemClock.elapsedRealtime() - timeInSeconds * 1000, null, false);
        notificationViews.setChronometer(R.id.kronometre_toplam_zaman, SystemClock.elapsedRealtime() - total * 1000, null, false);
        state = 1;
        updateNotification();
    }

    void stopStudy() {
        // The timer is not cancelled; state 2 makes its ticks no-ops. This session's seconds are
        // shown in the frozen total but are not added to totalStudyTime.
        state = 2;
        notificationViews.setTextViewText(R.id.bildirim_baslik, "Durduruldu:");
        long total = totalStudyTime + timeInSeconds;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationViews.setChronometerCountDown(R.id.kronometre_zaman, false);
        }

        notificationViews.setChronometer(R.id.kronometre_zaman, SystemClock.elapsedRealtime(), null, false);
        notificationViews.setChronometer(R.id.kronometre_toplam_zaman, SystemClock.elapsedRealtime() - total * 1000, null, false);
        breakLeft = 0;
        updateNotification();
    }

    void startBreak() {
        // No vibration may follow the study's alert to clear isPlaying, so the break does it.
        isPlaying = false;
        state = 3;
        notificationViews.setTextViewText(R.id.bildirim_baslik, "Mola:");
        long total = totalStudyTime + timeInSeconds;

        breakLeft = 0;
        // Anchors updateTimer's countdown; breakLeft is recomputed from this every tick.
        breakStart = System.currentTimeMillis() / 1000L;

        notificationViews.setChronometer(R.id.kronometre_toplam_zaman, SystemClock.elapsedRealtime() - total * 1000, null, false);

        // From API 24 the chronometer can count down to now + break length. Older versions can
        // only count up, so the base is set in the past and the display climbs from the break
        // length, e.g. from 15:00.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationViews.setChronometerCountDown(R.id.kronometre_zaman, true);
            notificationViews.setChronometer(R.id.kronometre_zaman, SystemClock.elapsedRealtime() + (breakLength * 60 * 1000), null, true);
        } else {
            notificationViews.setChronometer(R.id.kronometre_zaman, SystemClock.elapsedRealtime() - breakLength * 60 * 1000, null, true);
        }
        updateNotification();
    }

    void endBreak() {
        // State 2 stops updateTimer's countdown branch; the Timer itself keeps running until
        // stopTimerService.
        state = 2;
        notificationViews.setTextViewText(R.id.bildirim_baslik, "Mola Bitti :) :)");
        long total = totalStudyTime + timeInSeconds;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationViews.setChronometerCountDown(R.id.kronometre_zaman, false);
        }
        notificationViews.setChronometer(R.id.kronometre_zaman, SystemClock.elapsedRealtime(), null, false);
        notificationViews.setChronometer(R.id.kronometre_toplam_zaman, SystemClock.elapsedRealtime() - total * 1000, null, false);
        breakLeft = 0;
        breakStart = 0;
        updateNotification();
    }

    void updateNotification() {
        // Rebuilding from the builder picks up every edit made to notificationViews since the last
        // call.
        notificationManager.notify(590156112, builder.build());
    }

    void createChannel() {
        channelManager = NotificationManagerCompat.from(this);
        // Channels exist only from Android O; on earlier versions the builder's channel id has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(channelId, "Study Timer", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("");
            // The channel makes no sound, light or vibration, so the only alerts are from
            // playAlarm and vibrate.
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            channelManager.createNotificationChannel(channel);
        }
    }

    void stopTimerService() {
        stopTimer();
        state = 2;
        // Removes the notification and the foreground status; the service itself is not stopped
        // here.
        stopForeground(true);
    }

    // set once the alarm sound has been played; cleared again by startStudy, startBreak and vibrate
    boolean isPlaying = false;

    void playAlarm() {
        // Once set, further calls play nothing until startStudy, startBreak or the end of a
        // vibrate chain clears the flag.
        if (isPlaying)
            return;
        isPlaying = true;
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshLesson() {
        selectedSubjectId = prefs.getInt("calisilan_ders_id", 0);
        // Linear scan in which the last match wins; with no match the name keeps its earlier
        // value.
        for (int i = 0; i < Subjects.subjects.size(); i++) {
            if (Subjects.subjects.get(i).subjectId == selectedSubjectId) {
                selectedSubjectName = Subjects.subjects.get(i).subjectName;
            }
        }
        notificationViews.setTextViewText(R.id.bildirim_ders, selectedSubjectName);
        // When state is not 2 the notification is posted twice; otherwise once.
        if (state != 2) {
            updateNotification();
        }
        updateNotification();
    }

    /**
     * Same keys and defaults as onCreate. updateTimer reads these fields every tick, so new
     * lengths apply at once, while chronometers already on the notification keep their bases.
     */
    public void loadPreferences() {
        courseLength = prefs.getInt("ders_suresi", 50);
        breakLength = prefs.getInt("mola_suresi", 15);
        alert = prefs.getBoolean("ses_ayari", false);
        breakAlert = prefs.getBoolean("molada_uyari", true);
        vibration = prefs.getInt("titresim_sayisi", 2);
    }

    public void startTimer() {
        // Cancelling first keeps two Timers from ticking at the same time after a repeated start.
        if (zamanlayici != null) {
            zamanlayici.cancel();
            zamanlayici = null;
        }
        zamanlayici = new Timer();
        // TimerTask runs on the Timer's own thread with no delay and then every 1000 ms.
        zamanlayici.schedule(new TimerTask() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 0, 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; the service is driven through NotificationController events only.
        return null;
    }

    @Override
    public void onCreate() {
        mSessionDatabase = new SessionDatabase(BildirimService.this);
        prefs = PreferenceManager.getDefaultSharedPreferences(BildirimService.this);
        // Done inline rather than through refreshLesson, which writes to notificationViews and
        // posts with notificationManager, and both are still null here.
        selectedSubjectId = prefs.getInt("calisilan_ders_id", 0);
        for (int i = 0; i < Subjects.subjects.size(); i++) {
            if (Subjects.subjects.get(i).subjectId == selectedSubjectId) {
                selectedSubjectName = Subjects.subjects.get(i).subjectName;
            }
        }

        courseLength = prefs.getInt("ders_suresi", 50);
        breakLength = prefs.getInt("mola_suresi", 15);
        alert = prefs.getBoolean("ses_ayari", false);
        breakAlert = prefs.getBoolean("molada_uyari", true);
        vibration = prefs.getInt("titresim_sayisi", 2);

        // The stored total is read once per service creation; a later onStartCommand does not
        // reread it.
        loadTotalElapsed();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopTimer();
        // Unsubscribes from the singleton and marks it not running, so isRunning callers see the
        // change.
        NotificationController.getInstance().removeListener(this);
        NotificationController.getInstance().setRunning(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A second start must not add this service twice, or each command would run twice.
        NotificationController.getInstance().removeListener(this);
        NotificationController.getInstance().addListener(this);
        // Must be set before showForegroundNotification and startStudy, because updateNotification
        // uses it.
        notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // On Android O and later the channel must exist before the foreground notification that
        // names it.
        createChannel();
        showForegroundNotification();
        showForegroundNotification();
        NotificationController.getInstance().setRunning(true);
        startStudy();
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    void stopTimer() {
        if (zamanlayici != null) {
            zamanlayici.cancel();
            zamanlayici = null;
        }
    }

    @Override
    public synchronized void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Other property names, such as "zaman_degisti" that this service publishes itself, are
        // ignored.
        if (propertyChangeEvent.getPropertyName().equals("aksiyon_gerceklesti")) {
            // fireAction boxes the int code, so the new value is an Integer.
            switch ((Integer) propertyChangeEvent.getNewValue()) {
                case NotificationController.ILK_BASLA:
                    startStudy();
                    break;
                case NotificationController.TAM_DURDUR:
                    stopStudy();
                    break;
                case NotificationController.GECICI_DURDUR:
                    pauseStudy();
                    break;
                case NotificationController.DEVAM_ET:
                    resumeStudy();
                    break;
                case NotificationController.DERSE_DONDUK:
                    endBreak();
                    break;
                case NotificationController.ZAMANLAYICIYI_BITIR:
                    stopTimerService();
                    break;
                case NotificationController.MOLAYI_BASLAT:
                    startBreak();
                    break;
                case NotificationController.DERSI_YENILE:
                    refreshLesson();
                    break;
                case NotificationController.AYARLARI_YUKLE:
                    loadPreferences();
                    break;
                default:
                    // An unknown command code is only logged.
                    Log.e("bbbbb", "cccccc");
            }
        }
    }

    /**
     * Each call gives one 250 ms pulse and repeats every 2 s while vibrationsDone stays at most
     * vibration, so vibration = 2 gives three pulses. The last call clears the flags, so alerts
     * can fire again.
     */
    void vibrate() {
        vibrating = true;
        vibrationsDone++;
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(250);
        }

        // Each pulse after the first is posted on the main looper, so only the first call of a
        // chain may run on the Timer thread.
        if (vibrationsDone <= vibration) {
            //so we can schedule vibrate for later
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                vibrate();
            }, 2000);
        } else {
            vibrating = false;
            isPlaying = false;
            vibrationsDone = 0;
        }
    }


    /**
     * Process-wide relay built on PropertyChangeSupport. Command methods fire
     * "aksiyon_gerceklesti" with an int code while holding lock, and publishElapsed fires
     * "zaman_degisti". Listeners run synchronously on the caller's thread.
     */
    public static class NotificationController {

        private static NotificationController instance;

        /**
         * These codes are the cases matched in BildirimService.propertyChange.
         */
        public static final int ILK_BASLA = 0;
        public static final int TAM_DURDUR = 1;
        public static final int GECICI_DURDUR = 2;
        public static final int DEVAM_ET = 3;
        public static final int DERSE_DONDUK = 4;
        public static final int DERSI_YENILE = 5;
        public static final int AYARLARI_YUKLE = 6;
        public static final int ZAMANLAYICIYI_BITIR = 7;
        public static final int MOLAYI_BASLAT = 8;

        /**
         * Makes command firing from different callers of this controller run one at a time.
         */
        private final Object lock = new Object();
        /**
         * Set by the service on start and destroy, and read through isRunning.
         */
        private AtomicBoolean running = new AtomicBoolean(false);
        private PropertyChangeSupport support = new PropertyChangeSupport(this);

        private NotificationController() {
        }

        private void fireAction(int action) {
            // With a null old value PropertyChangeSupport always fires, even when the same code is
            // sent twice in a row.
            support.firePropertyChange("aksiyon_gerceklesti", null, action);
        }

        public static NotificationController getInstance() {
            // Lazily created on first access; the same instance serves the service and its other
            // callers.
            if (instance == null) {
                instance = new NotificationController();
            }
            return instance;
        }

        public void start() {
            synchronized (lock) {
                fireAction(ILK_BASLA);
            }
        }

        /**
         * Not under lock; called from the Timer thread each tick, and with a null old value every
         * tick fires even when the value is unchanged.
         */
        public void publishElapsed(long elapsed) {
            support.firePropertyChange("zaman_degisti",
                    null,
                    elapsed);
        }

        public void addListener(PropertyChangeListener listener) {
            // PropertyChangeSupport keeps duplicates, so the same listener added twice receives
            // each event twice.
            support.addPropertyChangeListener(listener);
        }

        public void setRunning(boolean run) {
            running.set(run);
        }

        public void refreshLesson() {
            synchronized (lock) {
                fireAction(DERSI_YENILE);
            }
        }

        public void removeListener(PropertyChangeListener listener) {
            support.removePropertyChangeListener(listener);
        }

        public void loadPreferences() {
            synchronized (lock) {
                fireAction(AYARLARI_YUKLE);
            }
        }

        public void resume() {
            synchronized (lock) {
                fireAction(DEVAM_ET);
            }
        }

        public void pause() {
            synchronized (lock) {
                fireAction(GECICI_DURDUR);
            }
        }

        public void stop() {
            synchronized (lock) {
                Log.e("llllllllll", "llllllllll");
                fireAction(TAM_DURDUR);
            }
        }

        public boolean isRunning() {
            return running.get();
        }

        public void startBreak() {
            synchronized (lock) {
                fireAction(MOLAYI_BASLAT);
            }
        }

        public void endBreak() {
            synchronized (lock) {
                fireAction(DERSE_DONDUK);
            }
        }

        public void stopService() {
            synchronized (lock) {
                fireAction(ZAMANLAYICIYI_BITIR);
            }
        }
    }
}
