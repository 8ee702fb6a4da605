/*
 * Walks SessionDatabase rows through their statuses under Robolectric: insert adds a status-0 row
 * for subject 4, markPaused gives status 1, and updateStartTime with updateDuration gives 0 again.
 * finishSession gives 2, and each step is read back with getLastSession. All times are whole
 * seconds.
 */
package com.obrovex.tusiyerapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionDatabaseTest {

    /**
     * Each test gets a fresh application and so an empty table, which is why the first insert's id
     * is 1.
     */
    private final SessionDatabase database = new SessionDatabase(RuntimeEnvironment.getApplication());

    private StudySession insert(long firstStart) {
        StudySession session = new StudySession();
        session.setSubjectId(4);
        session.setFirstStart(firstStart);
        session.setStartTime(firstStart);
        session.setDuration(0L);
        session.setStatus(0);
        return database.insertSession(session);
    }

    @Test
    public void aSessionIsInsertedPausedResumedAndFinished() {
        long now = System.currentTimeMillis() / 1000;
        int id = insert(now - 100).getId();
        assertEquals(1, id);

        // Update calls return the number of rows changed; pausing writes 60 into both duration and
        // previousDuration.
        assertEquals(1, database.markPaused(id, 60));
        StudySession paused = database.getLastSession();
        assertEquals(Integer.valueOf(1), paused.getStatus());
        assertEquals(Long.valueOf(60), paused.getDuration());
        assertEquals(Long.valueOf(60), paused.getPreviousDuration());

        assertEquals(1, database.updateStartTime(id, now));
        assertEquals(1, database.updateDuration(id, 90));
        StudySession resumed = database.getLastSession();
        assertEquals(Integer.valueOf(0), resumed.getStatus());
        assertEquals(Long.valueOf(now), resumed.getStartTime());
        assertEquals(Long.valueOf(90), resumed.getDuration());

        // The third argument becomes endTime and the fourth replaces the subject, so 4 becomes 7.
        assertEquals(1, database.finishSession(id, 95, now + 5, 7));
        StudySession finished = database.getLastSession();
        assertEquals(Integer.valueOf(2), finished.getStatus());
        assertEquals(Long.valueOf(now + 5), finished.getEndTime());
        assertEquals(Integer.valueOf(7), finished.getSubjectId());
        assertEquals(0, database.updateDuration(99, 1));
    }

    @Test
    public void theLastSessionIsTheLatestFirstStart() {
        long now = System.currentTimeMillis() / 1000;
        insert(now);
        // This row is inserted later but started earlier, so the latest firstStart wins, not the
        // highest id.
        insert(now - 500);
        assertEquals(Long.valueOf(now), database.getLastSession().getFirstStart());
    }

    @Test
    public void todaysTotalCountsOnlyFinishedSessionsStartedToday() {
        long now = System.currentTimeMillis() / 1000;
        // Worked case: 100 counts; 1000 is finished but started two days ago, 10000 is only paused
        // and the last row is still open, so the total is 100.
        database.finishSession(insert(now).getId(), 100, now, 1);
        database.finishSession(insert(now - 2 * 86400).getId(), 1000, now, 1);
        database.markPaused(insert(now).getId(), 10000);
        insert(now);
        assertEquals(100, database.getTotalStudyTime());
    }
}
