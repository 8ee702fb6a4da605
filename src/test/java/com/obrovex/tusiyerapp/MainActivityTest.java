/*
 * Tests MainActivity and BildirimService through the work channel, the time and service-state
 * streams, the notification texts, the preferences, the vibrator and the log. launch builds the
 * activity and writes a session row that began secondsAgo, before the first call that starts the
 * service. call returns only the reply given during the call and then pumps, so services that the
 * call starts or stops are handled at once. Tests keep the instance that AndroidSystem registered
 * and read its fields after each call. close pauses the activity and destroys every service still
 * created.
 */
package com.obrovex.tusiyerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every text check reads the notification posted under this id.
     */
    private static final int NOTIFICATION = 590156112;

    private final AndroidSystem system = new AndroidSystem();
    private ActivityController<MainActivity> controller;
    private Dart dart;
    private List<Object> running;
    private List<Object> times;

    /** Opens the screen and records a session begun secondsAgo, as the Dart side does before "basla". */
    private void launch(long secondsAgo) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new Dart(controller.get().getFlutterEngine().getDartExecutor());
        running = dart.listen("servisdurumstream");
        times = dart.listen("zamanstream");
        StudySession session = new StudySession();
        session.setSubjectId(0);
        // Both times are in whole seconds and set secondsAgo in the past, so a session can begin
        // already long.
        session.setFirstStart(System.currentTimeMillis() / 1000 - secondsAgo);
        session.setStartTime(System.currentTimeMillis() / 1000 - secondsAgo);
        session.setStatus(0);
        new SessionDatabase(system.app).insertSession(session);
    }

    private Object call(String method, Object... keyValues) {
        // The reply is taken before pumping; a reply that comes later is not seen here.
        Object reply = dart.call(Dart.WORK, method, keyValues);
        system.pump();
        return reply;
    }

    private BildirimService basla() {
        launch(0);
        call("basla");
        // Null if the call started no BildirimService.
        return system.service(BildirimService.class);
    }

    /** Sets a study of 0 minutes before "basla", so its end comes on the first ticks however slow the start. */
    private BildirimService baslaWithNoStudyTime(int breakMinutes, boolean sound, int vibrations) {
        launch(0);
        // molada_uyari is always true here; only the break length, the sound and the vibration
        // count vary.
        call("ders_sureleri_degistir", "ders_suresi", 0, "mola_suresi", breakMinutes,
                "ses_var_mi", sound, "molada_uyari", true, "titresim_sayisi", vibrations);
        call("basla");
        return system.service(BildirimService.class);
    }

    private String title() {
        return system.notificationTexts(NOTIFICATION).get(0);
    }

    @After
    public void close() {
        controller.pause();
        system.stopAll();
    }

    @Test
    public void baslaStartsTheServiceWhoseNotificationCountsTheStudy() throws Exception {
        launch(0);
        assertEquals(0, call("basla"));
        BildirimService service = system.service(BildirimService.class);
        assertEquals(0, service.state);
        // Exactly one true event: the stream reports the service as running once.
        assertEquals(List.of(true), running);
        assertTrue(BildirimService.NotificationController.getInstance().isRunning());
        assertEquals(List.of("Ders Çalışılıyor:", "Anatomi"), system.notificationTexts(NOTIFICATION).subList(0, 2));
        system.pass(1500);
        assertTrue((Long) times.get(times.size() - 1) >= 1);

        // A second basla answers 0 again and keeps the same instance.
        assertEquals(0, call("basla"));
        assertSame(service, system.service(BildirimService.class));
    }

    @Test
    public void duraklatFreezesTheTimeAndDevamGoesOnFromIt() throws Exception {
        BildirimService service = basla();
        system.pass(1200);
        assertEquals("", call("duraklat"));
        assertEquals(1, service.state);
        assertEquals("Duraklatıldı:", title());
        // The number of time events must stay the same through 1.2 s of pause, so no ticks are
        // sent while paused.
        int ticks = times.size();
        system.pass(1200);
        assertEquals(ticks, times.size());

        long paused = (Long) times.get(ticks - 1);
        assertEquals("", call("devam"));
        system.pass(1200);
        assertEquals(0, service.state);
        assertEquals("Ders Çalışılıyor:", title());
        // The time goes on from the frozen value rather than from zero.
        assertTrue((Long) times.get(times.size() - 1) >= paused);
    }

    @Test
    public void molaCountsTheBreakDownAndMolayiDurdurEndsIt() throws Exception {
        BildirimService service = basla();
        assertEquals("", call("mola"));
        assertEquals(3, service.state);
        assertEquals("Mola:", title());
        system.pass(1200);
        long left = (Long) times.get(times.size() - 1);
        // After 1.2 s the countdown must be at most 900 s and above 895 s.
        assertTrue(left <= 15 * 60 && left > 15 * 60 - 5);

        assertEquals("", call("molayi_durdur"));
        assertEquals(2, service.state);
        assertEquals("Mola Bitti :) :)", title());
    }

    @Test
    public void durdurStopsTheStudy() {
        BildirimService service = basla();
        assertEquals("", call("durdur"));
        assertEquals(2, service.state);
        assertEquals("Durduruldu:", title());
    }

    @Test
    public void kapatStopsTheServiceAndANewBaslaGetsANewOne() throws Exception {
        BildirimService first = basla();
        assertEquals(true, call("servis_durumu"));
        assertEquals("", call("kapat"));
        system.pass(1000);
        // kapat adds exactly one false event after the first true.
        assertEquals(List.of(true, false), running);
        assertEquals(false, call("servis_durumu"));
        assertFalse(BildirimService.NotificationController.getInstance().isRunning());
        // The stop was handled by a pump, which removed the registry entry.
        assertNull(system.service(BildirimService.class));
        assertTrue(system.notificationTexts(NOTIFICATION).isEmpty());

        call("basla");
        BildirimService second = system.service(BildirimService.class);
        // The new basla gets a fresh instance, and duraklat reaches only that one, leaving first
        // at 2.
        assertNotSame(first, second);
        call("duraklat");
        assertEquals(1, second.state);
        assertEquals(2, first.state);
    }

    @Test
    public void baslaRightAfterKapatKeepsTheServiceWhichHearsEachCommandOnce() throws Exception {
        BildirimService first = basla();
        call("kapat");
        // basla right after kapat answers 0, and 2 s later the first instance is still the
        // registered one and still running.
        assertEquals(0, call("basla"));
        system.pass(2000);
        assertSame(first, system.service(BildirimService.class));
        assertTrue(BildirimService.NotificationController.getInstance().isRunning());

        call("kapat");
        system.pass(1600);
        call("basla");
        call("duraklat");
        // After a full kapat and 1.6 s, first stays at 2, so the later duraklat did not reach it.
        assertEquals(2, first.state);
    }

    @Test
    public void dersDegistirStoresTheSubjectAndShowsIt() {
        basla();
        assertEquals(0, call("ders_degistir", "ders_id", 3));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(system.app).getInt("calisilan_ders_id", -1));
        assertEquals("Farmakoloji", system.notificationTexts(NOTIFICATION).get(1));
    }

    @Test
    public void dersSureleriDegistirStoresTheLengthsAndTheServiceTakesThem() {
        BildirimService service = basla();
        assertEquals(0, call("ders_sureleri_degistir", "ders_suresi", 40, "mola_suresi", 10,
                "ses_var_mi", true, "molada_uyari", false, "titresim_sayisi", 3));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(system.app);
        assertEquals(40, prefs.getInt("ders_suresi", 0));
        assertEquals(10, prefs.getInt("mola_suresi", 0));
        assertTrue(prefs.getBoolean("ses_ayari", false));
        assertFalse(prefs.getBoolean("molada_uyari", true));
        assertEquals(3, prefs.getInt("titresim_sayisi", 0));
        assertEquals(40, service.courseLength);
        assertEquals(10, service.breakLength);
        assertTrue(service.alert);
        assertFalse(service.breakAlert);
        assertEquals(3, service.vibration);
    }

    @Test
    public void theEndOfTheLessonAlerts() throws Exception {
        // A 15-minute break, no sound and one vibration; the 0-minute study ends within the 2.2 s
        // that pass.
        BildirimService service = baslaWithNoStudyTime(15, false, 1);
        system.pass(2200);
        assertEquals("Der Süresi Doldu :) :)", title());
        assertEquals(0, service.state);
        Vibrator vibrator = (Vibrator) system.app.getSystemService(Context.VIBRATOR_SERVICE);
        // The single vibration shows as 250 ms on the vibrator's shadow.
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void withoutVibrationTheEndOfTheBreakStillSounds() throws Exception {
        baslaWithNoStudyTime(0, true, 0);
        system.pass(2200);
        // The study's end sounds once; with a 0-minute break, mola then ends at once and sounds a
        // second time.
        assertEquals(1, ShadowLog.getLogsForTag("RingtoneManager").size());
        call("mola");
        system.pass(1200);
        assertEquals(2, ShadowLog.getLogsForTag("RingtoneManager").size());
    }

    @Test
    public void twoHoursAndAQuarterForceABreak() throws Exception {
        // 8101 s ago is one second beyond 2 h 15 min (8100 s), so the first ticks force a break,
        // state 3.
        launch(8101);
        call("basla");
        system.pass(1200);
        assertEquals(3, system.service(BildirimService.class).state);
        assertEquals("En fazla 2 saat 15 dk çalışabilirsin :) :)", title());
    }

    @Test
    public void theEndOfTheBreakStopsAndRemovesTheNotificationLater() throws Exception {
        BildirimService service = basla();
        call("ders_sureleri_degistir", "ders_suresi", 50, "mola_suresi", 0,
                "ses_var_mi", false, "molada_uyari", true, "titresim_sayisi", 0);
        call("mola");
        system.pass(1200);
        assertEquals(2, service.state);
        assertEquals("Mola Bitti :) :)", title());
        // 11 more seconds of looper time let the service remove the notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(system.notificationTexts(NOTIFICATION).isEmpty());
    }

    @Test
    public void aMissingArgumentIsLoggedAndAnsweredWithAnError() {
        basla();
        assertEquals("hata", call("ders_degistir"));
        // The -1 default shows that the preference was never written.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(system.app).getInt("calisilan_ders_id", -1));
        assertTrue(ShadowLog.getLogsForTag("hata").get(0).msg.contains("NullPointerException"));
    }
}
