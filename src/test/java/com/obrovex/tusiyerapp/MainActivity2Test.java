/*
 * Tests MainActivity2 with its bound Serviss, and SayacService, through the work channel, the
 * streams, the notification view, the preferences and the session database. Serviss is registered
 * as the bind target before the activity is built, and three streams are listened to, their lists
 * growing as events arrive. call sends a method, pumps so that starts and stops are handled, then
 * moves the main looper 800 ms so that replies held back until the bind completes come in.
 * Notification buttons are clicked on a freshly inflated copy of the notification's view, and a
 * pump delivers the intents they send.
 */
package com.obrovex.tusiyerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {

    private final AndroidSystem system = new AndroidSystem();
    /**
     * Built on the same app as system, so the test reads the same rows the services write.
     */
    private final SessionDatabase database = new SessionDatabase(system.app);
    private Serviss service;
    private ActivityController<MainActivity2> controller;
    private Dart dart;
    private List<Object> states;
    private List<Object> times;
    private List<Object> running;

    @Before
    public void launch() {
        // Registered before the activity is built, so any bind the activity makes reaches this
        // instance.
        service = system.bindable(Serviss.class);
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        dart = new Dart(controller.get().getFlutterEngine().getDartExecutor());
        states = dart.listen("calismastream");
        times = dart.listen("zamanstream");
        running = dart.listen("servisdurumstream");
    }

    @After
    public void close() {
        system.stopAll();
    }

    /** Calls the method and lets the 750 ms that "baslat" waits for the bind go by. */
    private Object call(String method, Object... keyValues) {
        dart.call(Dart.WORK, method, keyValues);
        system.pump();
        // 800 ms leaves 50 ms beyond that wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // The reply is read only after the pumping, because it may come once the bind is done.
        return dart.reply();
    }

    private List<String> texts(int id) {
        return system.notificationTexts(id);
    }

    /** Clicks a button of a posted notification, and the system delivers its intent. */
    private void click(int id, int button) {
        NotificationManager manager = (NotificationManager) system.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing notification throws here; the click sends the button's intent, which the pump
        // below delivers.
        View view = shadowOf(manager).getNotification(id).contentView.apply(system.app, new FrameLayout(system.app));
        view.findViewById(button).performClick();
        system.pump();
    }

    @Test
    public void baslatStartsAndBindsTheServiceAndAnswersTheSessionId() throws Exception {
        // Before any baslat the state answer is 2.
        assertEquals(2, call("calisma_durumu"));
        assertEquals(1, call("baslat"));
        system.pass(1500);
        // The last time event must show at least one second after 1.5 s have passed.
        assertTrue((Long) times.get(times.size() - 1) >= 1);
        assertEquals(0, service.state);
        assertEquals(0, call("calisma_durumu"));
        assertEquals(true, call("servis_durumu"));
        assertEquals(List.of(0), states);
        assertTrue(running.contains(true));
        assertEquals(Integer.valueOf(0), database.getLastSession().getStatus());
        // The first two texts are the title and the subject's name.
        assertEquals(List.of("Ders Çalışılıyor:", "Anatomi"), texts(107).subList(0, 2));
    }

    @Test
    public void aSecondBaslatBeforeTheBindIsAnsweredOnceTheServiceIsBound() {
        dart.call(Dart.WORK, "baslat");
        // The second call gets no reply while the first is still waiting for the bind; the pump
        // brings it.
        assertSame(Dart.NO_REPLY, dart.call(Dart.WORK, "baslat"));
        system.pump();
        // The reply field holds the latest call's reply, which is the second call's here.
        assertEquals(1, dart.reply());
        assertEquals(0, service.state);
    }

    @Test
    public void aRelaunchedScreenAnswersTheWorkStateOnceTheServiceIsBound() {
        call("baslat");
        // Only created, so its call is answered after the pump lets its bind complete.
        MainActivity2 again = Robolectric.buildActivity(MainActivity2.class).create().get();
        Dart relaunched = new Dart(again.getFlutterEngine().getDartExecutor());
        assertSame(Dart.NO_REPLY, relaunched.call(Dart.WORK, "calisma_durumu"));
        system.pump();
        assertEquals(0, relaunched.reply());
    }

    @Test
    public void duraklatPausesTheSessionAndDevamResumesIt() {
        call("baslat");
        assertEquals("", call("duraklat"));
        assertEquals(1, service.state);
        assertEquals(Integer.valueOf(1), database.getLastSession().getStatus());
        // Index 5 of the texts in layout order is a button label that changes with the pause.
        assertEquals("Devam", texts(107).get(5));
        assertEquals(-1, call("suanki_calismayi_getir"));

        assertEquals("", call("devam"));
        assertEquals(0, service.state);
        assertEquals(Integer.valueOf(0), database.getLastSession().getStatus());
        // The stream saw each state once, in the order 0, 1, 0.
        assertEquals(List.of(0, 1, 0), states);
        assertEquals(1, call("suanki_calismayi_getir"));
    }

    @Test
    public void durdurFinishesTheSessionAndStartsABreakThatMolayiDurdurEnds() throws Exception {
        call("baslat");
        assertEquals("", call("durdur"));
        assertEquals(3, service.state);
        assertEquals(Integer.valueOf(2), database.getLastSession().getStatus());
        assertEquals(List.of("Mola:", "Anatomi"), texts(107).subList(0, 2));
        system.pass(1200);
        long left = (Long) times.get(times.size() - 1);
        // After 1.2 s the break countdown must be at most 900 s (15 minutes) and above 895 s.
        assertTrue(left <= 15 * 60 && left > 15 * 60 - 5);

        assertEquals("", call("molayi_durdur"));
        assertEquals(2, service.state);
        assertEquals("Mola Bitti :) :)", texts(107).get(0));
        assertEquals(List.of(0, 3, 2), states);
    }

    @Test
    public void servisiDurdurClosesTheSessionAndServisiBaslatStartsTheServiceAgain() {
        call("baslat");
        assertEquals("", call("servisi_durdur"));
        assertFalse(Serviss.isRunning());
        assertEquals(2, service.state);
        assertEquals(Integer.valueOf(2), database.getLastSession().getStatus());
        assertEquals(false, call("servis_durumu"));
        assertEquals(false, running.get(running.size() - 1));
        // No texts means no notification is posted after servisi_durdur.
        assertTrue(texts(107).isEmpty());

        assertEquals("", call("servisi_baslat"));
        assertEquals(true, call("servis_durumu"));
        assertEquals(true, running.get(running.size() - 1));
        // After servisi_baslat, baslat answers 2, where the first baslat answered 1.
        assertEquals(2, call("baslat"));
    }

    @Test
    public void leavingTheScreenUnbindsAndTheServiceStopsTickingWhenDestroyed() throws Exception {
        call("baslat");
        // Destroying the activity must leave no bound connections; stopAll then destroys the
        // service so that nothing ticks any more.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(system.app).getBoundServiceConnections().isEmpty());
        system.stopAll();
        system.pass(1200);
        // Still no texts after 1.2 s shows that nothing posted the notification again.
        assertTrue(texts(107).isEmpty());
    }

    @Test
    public void dersDegistirStoresTheSubjectAndShowsIt() {
        call("baslat");
        assertEquals(0, call("ders_degistir", "ders_id", 9));
        assertEquals(9, PreferenceManager.getDefaultSharedPreferences(system.app).getInt("calisilan_ders_id", -1));
        assertEquals("Patoloji", texts(107).get(1));
    }

    @Test
    public void dersSureleriDegistirStoresTheLengthsAndABreakOfNoneGoesStraightToIdle() {
        call("baslat");
        // A break of 0 minutes is set here, which makes durdur below go straight to state 2.
        assertEquals(0, call("ders_sureleri_degistir", "ders_suresi", 30, "mola_suresi", 0,
                "ses_var_mi", true, "molada_uyari", false, "titresim_sayisi", 4));
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(system.app).getInt("ders_suresi", 0));
        assertEquals(30, service.studyMinutes);
        assertTrue(service.soundEnabled);
        assertFalse(service.breakWarningEnabled);
        assertEquals(4, service.vibrateCount);

        call("durdur");
        assertEquals(2, service.state);
        // Indexes 4 and 5 then show the start label and an empty text.
        assertEquals(List.of("Başlat", ""), texts(107).subList(4, 6));
    }

    @Test
    public void aMissingArgumentIsAnsweredWithAnError() {
        call("baslat");
        assertEquals("hata", call("ders_degistir"));
        assertEquals("hata", call("ders_sureleri_degistir", "ders_suresi", 30));
    }

    @Test
    public void aLongSessionSavesItsTimeAsItGoesAndTheEndOfItsBreakSoundsWithoutVibration() throws Exception {
        // SayacService is started as well, so both services run during this test.
        system.start(new Intent(system.app, SayacService.class));
        call("baslat");
        call("ders_sureleri_degistir", "ders_suresi", 0, "mola_suresi", 1,
                "ses_var_mi", true, "molada_uyari", true, "titresim_sayisi", 0);
        system.pass(23000);
        try (Cursor rows = database.getReadableDatabase().rawQuery("SELECT sure FROM calismalar", null)) {
            // After 23 s there are two rows, each with more than 20 seconds saved.
            assertEquals(2, rows.getCount());
            while (rows.moveToNext()) {
                assertTrue(rows.getLong(0) > 20);
            }
        }
        // One RingtoneManager log line per sound: one so far, and a second once the 1-minute break
        // has run out within the 62 s.
        assertEquals(1, ShadowLog.getLogsForTag("RingtoneManager").size());

        call("durdur");
        system.pass(62000);
        assertEquals(2, service.state);
        assertEquals(2, ShadowLog.getLogsForTag("RingtoneManager").size());
    }

    @Test
    public void theNotificationButtonsPauseResumeAndBreak() {
        call("baslat");
        // The same button toggles according to the state: 0 to 1 and back for one button, 0 to 3
        // and back for the other.
        click(107, R.id.bildirim_btn_duraklat);
        assertEquals(1, service.state);
        click(107, R.id.bildirim_btn_duraklat);
        assertEquals(0, service.state);
        click(107, R.id.bildirim_btn_durdur);
        assertEquals(3, service.state);
        click(107, R.id.bildirim_btn_durdur);
        assertEquals(0, service.state);
        assertEquals(List.of(0, 1, 0, 3, 0), states);
    }

    @Test
    public void aCommandWithNoActionIsLoggedAndChangesNothing() {
        call("baslat");
        ShadowLog.clear();
        // A start intent with no action reaches onStartCommand; the failure is logged under the
        // tag hata and the state stays 0.
        system.start(new Intent(system.app, Serviss.class));
        assertEquals(0, service.state);
        assertTrue(ShadowLog.getLogsForTag("hata").get(0).msg.contains("NullPointerException"));
    }

    @Test
    public void sayacServiceStartsASessionWhoseBroadcastButtonsBreakAndPause() throws Exception {
        SayacService sayac = system.start(new Intent(system.app, SayacService.class));
        // Started on its own, SayacService begins a session at once, in state 0, and writes a row
        // with status 0.
        assertEquals(0, sayac.state);
        assertEquals(Integer.valueOf(0), database.getLastSession().getStatus());
        assertEquals(List.of("Ders Çalışılıyor:", "Anatomi"), texts(590156112).subList(0, 2));

        click(590156112, R.id.bildirim_btn_duraklat);
        assertEquals(1, sayac.state);
        click(590156112, R.id.bildirim_btn_durdur);
        assertEquals(3, sayac.state);
        assertEquals(Integer.valueOf(2), database.getLastSession().getStatus());
        // In state 3 this button ends the break, giving state 2.
        click(590156112, R.id.bildirim_btn_duraklat);
        assertEquals(2, sayac.state);
        assertEquals("Mola Bitti :) :)", texts(590156112).get(0));
    }

    @Test
    public void sayacServiceCountsTheSessionAfterABreakOfNone() throws Exception {
        // commit writes synchronously, so the service reads the 0-minute break when it starts.
        PreferenceManager.getDefaultSharedPreferences(system.app).edit().putInt("mola_suresi", 0).commit();
        SayacService sayac = system.start(new Intent(system.app, SayacService.class));
        // With a 0-minute break the first press gives 2 rather than 3, and the second press starts
        // counting again.
        click(590156112, R.id.bildirim_btn_durdur);
        assertEquals(2, sayac.state);
        click(590156112, R.id.bildirim_btn_durdur);
        assertEquals(0, sayac.state);
        system.pass(1500);
        // After 1.5 s the time text at index 2 has moved off 00:00.
        assertNotEquals("00:00", texts(590156112).get(2));
    }
}
