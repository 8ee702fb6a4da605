/*
 * Runs a study timer as a foreground service that moves between studying, paused, idle and
 * on-break states, shows them in a custom notification and reports them to an activity through
 * TimerListener. tickRunnable runs once a second on the handler. It recomputes elapsed study time
 * or remaining break time from wall-clock seconds, raises vibration and sound alerts at the study
 * limit, at 8100 s and at the end of a break, and saves progress to SessionDatabase. Commands
 * arrive either as notification button intents through handleCommand or as direct calls through
 * LocalBinder. Each transition writes the session row, edits notificationViews, and then calls
 * updateNotification and the listener. setListener must run before any transition and before any
 * tick in state 0 or 3, because those call the listener without a null check.
 */
package com.obrovex.tusiyerapp;

import android.app.Activity;
import android.app.IntentService;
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
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class Serviss extends IntentService {
    /**
     * Set in onCreate and cleared in onDestroy; isRunning reads it to tell whether a service
     * object exists.
     */
    private static Serviss instance = null;
    private int subjectId = 0;
    String subjectName = "";
    int studyMinutes = 50;
    int breakMinutes = 15;
    boolean tickPending = false;
    /**
     * Break countdown: breakStartTime is the epoch second the break began and breakRemaining the
     * seconds left as last computed by the tick; both go back to 0 when the break ends.
     */
    long breakRemaining = 0;
    long breakStartTime = 0;
    boolean soundEnabled = false;
    boolean breakWarningEnabled = true;
    /**
     * At 0 the tick skips vibration entirely; otherwise one vibrate sequence gives vibrateCount +
     * 1 pulses.
     */
    int vibrateCount = 2;
    /**
     * All times are whole epoch seconds. sessionStart is when the current run began and is reset
     * on resume; pausedElapsed holds the study seconds banked before that run and elapsed their
     * sum as of the last tick. lastTickTime is the epoch of the last periodic save, and totalSaved
     * is today's finished study seconds read from the database.
     */
    private long sessionStart = 0;
    private long lastTickTime = 0;
    private long elapsed = 0;
    private long pausedElapsed = 0;
    private long totalSaved = 0;
    private String channelId = "tus_drchannel_id";
    private NotificationManagerCompat notificationManager;
    NotificationChannel channel;
    Notification notification;
    /**
     * One id serves startForeground and every notify, so each update replaces the foreground
     * notification in place.
     */
    int notificationId = 107;
    private RemoteViews notificationViews;
    private SessionDatabase database;
    // 0 studying, 1 paused, 2 idle, 3 on break
    public int state;
    TimerListener listener;
    StudySession currentSession;

    /**
     * Turns seconds into MM:SS, with an HH: prefix only from one hour up; negative input shows as
     * 00:00. For 3725: hours is 1, leaving 125, then minutes is 2 and seconds 5, giving 01:02:05;
     * for 125 it gives 02:05.
     */
    private String formatTime(long seconds) {
        if (seconds <= 0) {
            seconds = 0;
        }

        String hourPart = "";
        if (seconds >= 3600) {
            long hours = seconds / 3600;
            seconds -= hours * 60 * 60;
            hourPart = "" + (hours < 10 ? "0" + hours : "" + hours) + ":";
        }

        long minutes = seconds / 60;
        seconds -= minutes * 60;

        String timeStr = "";
        timeStr += hourPart;

        timeStr += (minutes < 10 ? "0" + minutes : "" + minutes) + ":";
        timeStr += (seconds < 10 ? "0" + seconds : "" + seconds);
        return timeStr;
    }

    /**
     * Builds the notification on a fresh notificationViews, with the title and button labels
     * chosen by whether state is 0, and wires both buttons to intents aimed back at this service.
     * Then it promotes the service to the foreground. It must run before anything edits
     * notificationViews, and onCreate calls it before the first tick is posted.
     */
    private void showForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), channelId);
        notificationViews = new RemoteViews(this.getPackageName(), R.layout.kronometre_bildirim_eski_eski);
        notificationViews.setTextViewText(R.id.bildirim_baslik,state==0 ? "Ders Çalışlıyor:" : "Mola:");
        notificationViews.setTextViewText(R.id.bildirim_ders, subjectName);
        notificationViews.setTextViewText(R.id.bildirim_zaman, "00:00");
        notificationViews.setTextViewText(R.id.bildirim_toplam_zaman,formatTime(totalSaved));
        notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text,state==0 ? "Mola" : "Başlat");
        notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text,state==0 ? "Duraklat" : "");
        notificationViews.setTextViewText(R.id.bildirim_zaman,"00:00");

        // The durdur button starts a break from studying or paused and starts a session otherwise;
        // the duraklat button below pauses, resumes or ends a break. Request codes 0 and 1,
        // together with the two actions, keep the PendingIntents apart.
        Intent durdurIntent = new Intent(this, Serviss.class);
        durdurIntent.setAction("durdur");
        PendingIntent durdurPendingIntent = PendingIntent.getService(this, 0, durdurIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.bildirim_btn_durdur, durdurPendingIntent);

        Intent duraklatIntent = new Intent(this, Serviss.class);
        duraklatIntent.setAction("duraklat");
        PendingIntent duraklatPendingIntent = PendingIntent.getService(this, 1, duraklatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.bildirim_btn_duraklat, duraklatPendingIntent);

        builder.setSmallIcon(R.drawable.ic_notfication);
        builder.setAutoCancel(false);
        builder.setSound(null);
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setOnlyAlertOnce(true);

        Notification notification = builder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;

        // The same view set is used for both the collapsed and the expanded layout, so both show
        // identical content.
        builder.setCustomContentView(notificationViews);
        builder.setCustomBigContentView(notificationViews);


        Intent openIntent = new Intent(this, MainActivity2.class);
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, 0);
        builder.setContentIntent(openPendingIntent);
        this.notification = builder.build();
        startForeground(notificationId, this.notification);
    }

    /**
     * Re-posts the stored notification, built on notificationViews, right after its callers edit
     * those views; the tick does this once a second while studying or on break.
     */
    private void updateNotification() {
        notificationManager.notify(notificationId, notification);
    }

    /**
     * A null instance throws on the isActive call and the catch turns that into false; isActive
     * itself always returns true.
     */
    public static boolean isRunning(){
        boolean running=false;
        try { if(instance.isActive()){ running=true; }}
        catch(NullPointerException e){}
        return running;
    }

    private boolean isActive(){ return true; }

    /**
     * Sums today's finished sessions from the database; called at startup and from startBreak once
     * the current row is finished.
     */
    private void loadTotalStudied() {
        totalSaved = database.getTotalStudyTime();
    }

    /**
     * Posts the next tick one second out. Every tick ends by calling this, so the loop lasts until
     * stopSession or onDestroy removes the callback.
     */
    private void scheduleTick() {
        handler.postDelayed(tickRunnable, 1000);
    }

    /**
     * In states 1 and 2 a tick only reschedules itself, so paused and idle time is never counted.
     */
    final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == 0) {
                // Elapsed comes from the clock rather than from counting ticks, so late ticks lose
                // no time. Example: 600 s banked before a pause, resumed at T, and a tick at T+30
                // give 630.
                long epoch = System.currentTimeMillis() / 1000;
                elapsed = pausedElapsed + epoch - sessionStart;
                // The shown total adds the running session to today's finished time, because
                // totalSaved only includes this session after startBreak finishes it.
                long currentTotal = totalSaved + elapsed;
                notificationViews.setTextViewText(R.id.bildirim_toplam_zaman, formatTime(currentTotal));
                notificationViews.setTextViewText(R.id.bildirim_zaman, formatTime(elapsed));

                // Hard cap: once elapsed passes 8100 s (2 h 15 min), the session is finished and a
                // break started whatever studyMinutes says. The title set below replaces the one
                // startBreak has just written.
                if (elapsed > 8100) {
                    startBreak();
                    // The vibrating and alarmPlaying flags stop a new vibration sequence or sound
                    // from starting while one is still marked as running.
                    if (vibrateCount > 0 && !vibrating)
                        vibrate();
                    if (soundEnabled)
                        playAlarm();
                    notificationViews.setTextViewText(R.id.bildirim_baslik, "En fazla 2 saat 15 dk çalışabilirsin :) :)");
                }
                // This alert fires while elapsed is 1 to 4 s past the study limit, so more than
                // one tick can land in that window; for 50 minutes the window is 3001 to 3004.
                // Studying continues, and only the title changes.
                if (elapsed > (studyMinutes * 60) && elapsed < (studyMinutes * 60) + 5) {
                    if (vibrateCount > 0 && !vibrating)
                        vibrate();
                    if (soundEnabled)
                        playAlarm();
                    notificationViews.setTextViewText(R.id.bildirim_baslik, "Der Süresi Doldu :) :)");
                }
                listener.onTimeUpdated(elapsed);
                updateNotification();
                // Saves elapsed to the row once more than 20 s have passed since lastTickTime, so
                // the stored duration trails the clock by about 21 s at most; failures are only
                // printed.
                if (epoch - lastTickTime > 20 && currentSession != null) {
                    Log.d("guncelleniyor", "calisma");
                    lastTickTime = epoch;
                    try {
                        database.updateDuration(currentSession.getId(), elapsed);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (state == 3) {
                long epoch = System.currentTimeMillis() / 1000;
                // Counts down from the break length by wall clock. For example, a 15-minute break
                // at 100 s in gives 900 - 100 = 800.
                breakRemaining = (breakMinutes * 60) - (epoch - breakStartTime);
                notificationViews.setTextViewText(R.id.bildirim_zaman, formatTime(breakRemaining));
                // At zero the break ends into idle, and the alert sounds only when
                // breakWarningEnabled is set. endBreak resets breakRemaining to 0, so the listener
                // below receives 0.
                if (breakRemaining <= 0) {
                    endBreak();
                    if (breakWarningEnabled) {
                        if (vibrateCount > 0 && !vibrating)
                            vibrate();
                        if (soundEnabled)
                            playAlarm();
                    }
                }
                listener.onTimeUpdated(breakRemaining);
                updateNotification();
            }
            scheduleTick();
        }
    };
    /**
     * Set when an alert starts. They are cleared when the vibration sequence ends, and in
     * startSession; alarmPlaying also in startBreak, as no vibration may follow the sound.
     */
    boolean vibrating = false;
    boolean alarmPlaying = false;
    /**
     * Pulses given in the current vibration sequence; vibrate resets it to 0 when the sequence
     * ends.
     */
    int vibrationsDone = 0;

    /**
     * Opens a new session row from idle, or from a running break, which is dropped without
     * endBreak, and returns the row's database id. In any other state it changes nothing and
     * returns -1.
     */
    int startSession() {
        if (state == 2 || state == 3) {
            // tickPending is set only by stopSession, which removes the tick callback. Without
            // posting again here, the timer would stay frozen; posting it once is enough.
            if (tickPending) {
                tickPending = false;
                scheduleTick();
            }
            // Clearing the flags keeps the first alert of this session from being blocked by one
            // left over from before.
            vibrating = false;
            alarmPlaying = false;
            sessionStart = System.currentTimeMillis() / 1000;
            StudySession session = new StudySession();
            session.setFirstStart(sessionStart);
            session.setStartTime(sessionStart);
            session.setSubjectId(subjectId);
            session.setStatus(0);
            session.setDuration(0L);
            session.setPreviousDuration(0L);
            session.setSyncFlag(0);
            // insertSession sets the generated id on this same object, which getId returns below.
            database.insertSession(session);
            currentSession = session;
            // Starting lastTickTime at sessionStart makes the first periodic save come about 21 s
            // in.
            lastTickTime = sessionStart;
            pausedElapsed = 0;
            elapsed = 0;
            notificationViews.setTextViewText(R.id.bildirim_baslik, "Ders Çalışılıyor:");
            notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text, "Mola");
            notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text, "Duraklat");
            notificationViews.setTextViewText(R.id.bildirim_zaman, "00:00");

            state = 0;
            listener.onStateChanged(state);
            updateNotification();
            return currentSession.getId();
        }
        return -1;
    }

    /**
     * Finds the name by scanning Subjects; an id that is not in the list leaves the previous name
     * shown. startBreak writes this id into the row when it finishes it, so a change made
     * mid-session applies to the whole session.
     */
    public void selectSubject(int subjectId) {
        this.subjectId = subjectId;
        for (int i = 0; i < Subjects.subjects.size(); i++) {
            if (Subjects.subjects.get(i).subjectId == this.subjectId)
                subjectName = Subjects.subjects.get(i).subjectName;
        }
        notificationViews.setTextViewText(R.id.bildirim_ders, subjectName);
        updateNotification();
    }

    /**
     * Replaces the timer settings in memory only and writes nothing back to shared preferences.
     * The tick reads them on its next run, so a new study or break length takes effect at once.
     */
    public void configure(int studyMinutes, int breakMinutes, boolean soundEnabled, int vibrateCount, boolean breakWarningEnabled) {
        this.studyMinutes = studyMinutes;
        this.breakMinutes = breakMinutes;
        this.soundEnabled = soundEnabled;
        this.breakWarningEnabled = breakWarningEnabled;
        this.vibrateCount = vibrateCount;
    }

    /**
     * The activity must implement TimerListener, otherwise this cast throws ClassCastException.
     */
    public void setListener(Activity activity) {
        this.listener = (TimerListener) activity;
    }

    /**
     * Maps notification actions to transitions by state; duraklat does nothing when idle. A null
     * intent or action throws inside the try and is only logged, and so is any failure inside a
     * transition.
     */
    void handleCommand(Intent intent) {
        try {
            switch (intent.getAction()) {
                case "durdur":
                    if (state == 0 || state == 1)
                        startBreak();
                    else
                        startSession();
                    break;
                case "duraklat":
                    if (state == 0)
                        pauseSession();
                    else if (state == 1)
                        resumeSession();
                    else if (state == 3) {
                        endBreak();
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("hata", e.toString());
        }

    }

    /**
     * Restarts the clock at now with pausedElapsed as the base, so the tick adds only the time
     * since resuming. It updates the row's start time and sets status 0, and it needs
     * currentSession set, as it is after pauseSession.
     */
    void resumeSession() {
        sessionStart = System.currentTimeMillis() / 1000;
        elapsed = pausedElapsed;
        state = 0;
        database.updateStartTime(currentSession.getId(), sessionStart);
        notificationViews.setTextViewText(R.id.bildirim_baslik, "Ders Çalışılıyor:");
        notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text, "Mola");
        notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text, "Duraklat");
        notificationViews.setTextViewText(R.id.bildirim_zaman, formatTime(pausedElapsed));
        listener.onStateChanged(state);
        updateNotification();
    }

    /**
     * Banks elapsed in pausedElapsed, and in the row's sure and onceki_sure with status 1. The
     * tick stays posted but skips state 1, so elapsed stays frozen until resume.
     */
    void pauseSession() {
        pausedElapsed = elapsed;
        database.markPaused(currentSession.getId() , elapsed);
        notificationViews.setTextViewText(R.id.bildirim_baslik, "Duraklatıldı:");
        notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text, "Mola");
        notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text, "Devam");
        state = 1;
        listener.onStateChanged(state);
        updateNotification();
    }

    /**
     * Closes the current row with elapsed, the end time, status 2 and the current subject, then
     * reloads totalSaved so today's total includes it. A break length of zero goes straight to
     * idle; otherwise state 3 starts the countdown from now. When called from paused, elapsed
     * still equals pausedElapsed, so the banked time is what gets saved.
     */
    void startBreak() {
        alarmPlaying = false;
        long epoch = System.currentTimeMillis() / 1000;
        database.finishSession(currentSession.getId() , elapsed , epoch, subjectId);
        loadTotalStudied();
        if (breakMinutes == 0) {
            notificationViews.setTextViewText(R.id.bildirim_baslik, "Mola:");
            notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text, "Başlat");
            notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text, "");
            state = 2;
            listener.onStateChanged(state);
        } else {
            notificationViews.setTextViewText(R.id.bildirim_baslik, "Mola:");
            notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text, "Başlat");
            notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text, "Molayı Durdur");
            state = 3;
            listener.onStateChanged(state);
            breakRemaining = 0;
            breakStartTime = System.currentTimeMillis() / 1000;
        }
        updateNotification();
    }

    /**
     * Ends a break into idle and resets the countdown. The listener first receives elapsed, the
     * last session's study seconds, and then the new state.
     */
    void endBreak() {
        state = 2;
        notificationViews.setTextViewText(R.id.bildirim_baslik, "Mola Bitti :) :)");
        notificationViews.setTextViewText(R.id.bildirim_btn_durdur_text, "Başlat");
        notificationViews.setTextViewText(R.id.bildirim_btn_duraklat_text, "");
        notificationViews.setTextViewText(R.id.bildirim_zaman, "00:00");
        breakRemaining = 0;
        breakStartTime = 0;
        listener.onTimeUpdated(elapsed);
        listener.onStateChanged(state);
        updateNotification();
    }

    /**
     * Removes the tick and leaves the foreground, after first closing an active session or ending
     * a break. Whatever state startBreak sets, state ends as 2 and no countdown runs, and the
     * listener may be told of a state change twice.
     */
    void stopSession() {
        handler.removeCallbacks(tickRunnable);
        tickPending = true;
        if (state == 0 || state == 1) {
            startBreak();
        } else if (state == 3) {
            endBreak();
        }
        state = 2;
        listener.onStateChanged(state);
        stopForeground(true);
    }

    /**
     * Plays the default notification sound once per alert cycle. alarmPlaying is cleared when a
     * vibration sequence ends, in startSession and in startBreak.
     */
    void playAlarm() {
        if (!alarmPlaying)
            try {
                // The flag is set before the ringtone is fetched, so a failed lookup or play also
                // blocks further sounds until the flag is cleared.
                alarmPlaying = true;
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Gives one 500 ms pulse and calls itself again 2 s later while vibrationsDone <=
     * vibrateCount. With vibrateCount 2, pulses come at 0, 2 and 4 s with counts 1, 2 and 3, and
     * the third ends the sequence, clearing both alert flags and the counter.
     */
    void vibrate() {
        vibrating = true;
        vibrationsDone++;
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // VibrationEffect exists from API 26; older devices use the overload that takes
        // milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500);
        }
        if (vibrationsDone <= vibrateCount) {
            new Handler().postDelayed(() -> {
                vibrate();
            }, 2000);
        } else {
            vibrating = false;
            alarmPlaying = false;
            vibrationsDone = 0;
        }
    }

    private final IBinder binder = new LocalBinder();


    /**
     * onTimeUpdated carries elapsed study seconds in state 0 and remaining break seconds in state
     * 3, so its meaning depends on the last onStateChanged.
     */
    public interface TimerListener {
        void onStateChanged(int state);

        void onTimeUpdated(long seconds);
    }

    /**
     * A client in the same process gets this service object through the binder and calls its
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public Serviss getService() {
            return Serviss.this;
        }
    }

    public Serviss() {
        super("sadasd45as");
    }

    /**
     * Created along with the service on the main thread, so tickRunnable runs on the thread that
     * onStartCommand also uses.
     */
    Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Starts idle and restores the subject and timer settings from default shared preferences,
     * using the same defaults as the fields. It then loads today's total and shows the foreground
     * notification before posting the first tick, which needs notificationViews.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        state = 2;
        database = new SessionDatabase(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        subjectId = sharedPreferences.getInt("calisilan_ders_id", 0);
        for (int i = 0; i < Subjects.subjects.size(); i++) {
            if (Subjects.subjects.get(i).subjectId == subjectId)
                subjectName = Subjects.subjects.get(i).subjectName;
        }
        studyMinutes = sharedPreferences.getInt("ders_suresi", 50);
        breakMinutes = sharedPreferences.getInt("mola_suresi", 15);
        soundEnabled = sharedPreferences.getBoolean("ses_ayari", false);
        breakWarningEnabled = sharedPreferences.getBoolean("molada_uyari", true);
        vibrateCount = sharedPreferences.getInt("titresim_sayisi", 2);

        loadTotalStudied();
        notificationManager = NotificationManagerCompat.from(this);
        // The channel has sound, vibration and lights off, so the once-a-second re-posts stay
        // quiet and alerts come only from playAlarm and vibrate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(channelId, "Study Timer", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("");
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        showForegroundNotification();
        handler.postDelayed(tickRunnable,1000);
    }



    /**
     * Removing the tick stops all timer work, and clearing instance makes isRunning report false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tickRunnable);
        instance=null;
        Toast.makeText(this, "Servis durduruldu", Toast.LENGTH_LONG).show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleCommand(intent);
    }

    /**
     * Handles each command at once on the main thread, where ticks also run, so a command never
     * overlaps a tick. START_NOT_STICKY means the service is not recreated after its process is
     * killed unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        return Service.START_NOT_STICKY;
    }
}
