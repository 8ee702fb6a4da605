/*
 * Stores study sessions in one SQLite table, one row per session keyed by an autoincrement id.
 * insertSession writes a new row and puts the generated id back on the StudySession.
 * updateDuration, updateStartTime, markPaused and finishSession each overwrite a few columns of
 * one row by id and return how many rows changed, 0 when the id is absent. The durum column, as
 * Serviss uses it, is 0 while running, 1 when paused and 2 when finished, and getTotalStudyTime
 * counts only finished rows.
 */
package com.obrovex.tusiyerapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

/**
 * Helper for "tuss.sqlite" version 11. onCreate creates table calismalar with the columns that every
 * query here names.
 */
public class SessionDatabase extends SQLiteOpenHelper {

    public SessionDatabase(Context context) {
        super(context, "tuss.sqlite", null, 11);
    }

    /**
     * Returns local midnight of the current day in epoch seconds, in the device's default time
     * zone. For example, at 14:30 it gives 00:00:00.000 of the same day, divided by 1000 to match
     * the seconds the service stores.
     */
    private long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Only sure changes, so the row still reads as in progress until finishSession runs.
     */
    public  int updateDuration(int id, long duration) {

        SQLiteDatabase db = this.getWritableDatabase();

        // updating row
        ContentValues values = new ContentValues();
        values.put("sure",  duration);

        return db.update("calismalar", values, " id = ?",
                new String[]{String.valueOf(id)});

    }

    /**
     * Sets durum 2 with the final duration and end time, and rewrites ders_id, so the subject
     * chosen last wins.
     */
    public  int finishSession(int id, long duration, long endtime , int subjectId) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sure",  duration);
        values.put("bitis_zamani",  endtime);
        values.put("durum", 2);
        values.put("ders_id", subjectId);

        return db.update("calismalar", values, " id = ?",
                new String[]{String.valueOf(id)});

    }

    /**
     * Filters on ilk_baslangic_zamani, so a session counts on the day it first started even if it
     * ended after midnight, and unfinished rows add nothing. On any exception it logs and returns
     * the sum gathered so far, which is 0 if it failed before the loop.
     */
    public  long getTotalStudyTime() {

        long duration =0;
        try {
            long todayStart = startOfToday();

            Log.d("sadasdas","AAAA"+todayStart);
            String query = "SELECT  * FROM " + "calismalar"  + " WHERE " + "ilk_baslangic_zamani" + " >= " + todayStart + " AND " + "durum" + " = 2";

            SQLiteDatabase db = this.getWritableDatabase();


            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    duration+= cursor.getLong(cursor.getColumnIndex("sure"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }catch(Exception e){

            Log.e("hataaaaa","sureleri al");

        }
        return duration;

    }

    /**
     * Fields that are null on the object, such as an unset endTime or lastUpdate, are stored as
     * SQL NULL. db.insert returns -1 on failure, and that value becomes the object's id.
     */
    public  StudySession insertSession(StudySession studySession) {
        SQLiteDatabase db = this.getWritableDatabase();

        Log.i("dasdassad","55555555555");
        ContentValues values = new ContentValues();
        values.put("ders_id", studySession.getSubjectId());
        values.put("ilk_baslangic_zamani",studySession.getFirstStart());
        values.put("baslangic_zamani", studySession.getStartTime());
        values.put("bitis_zamani", studySession.getEndTime());
        values.put("sure", studySession.getDuration());
        values.put("onceki_sure", studySession.getPreviousDuration());
        values.put("durum", studySession.getStatus());
        values.put("son_guncelleme", studySession.getLastUpdate());
        values.put("senkroizasyon", studySession.getSyncFlag());

        int id = (int) db.insert("calismalar", null, values);
        Log.i("idddd",""+id);

        studySession.setId(id);
        db.close();
        return studySession;
    }

    /**
     * Used on resume: moves baslangic_zamani to the new run's start and sets durum back to 0,
     * leaving ilk_baslangic_zamani unchanged.
     */
    public  int updateStartTime(int id, long startTime) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("baslangic_zamani", startTime);
        values.put("durum", 0);

        return db.update("calismalar", values, " id = ?",
                new String[]{String.valueOf(id)});

    }

    /**
     * Picks the row with the latest ilk_baslangic_zamani and reads each column in its own try, so
     * a failed read leaves only that field null; id is never set. No rows gives a StudySession
     * with all fields null, and a failure outside those reads gives null.
     */
    public  StudySession getLastSession() {

        try {
            String query = "SELECT  * FROM " + "calismalar"  ;

            SQLiteDatabase db = this.getWritableDatabase();


            Cursor cursor = db.rawQuery(query + " ORDER BY " + "ilk_baslangic_zamani" + " DESC", null);
            StudySession session = new StudySession();
            if (cursor.moveToFirst()) {
                try{ session.setFirstStart( cursor.getLong(cursor.getColumnIndex("ilk_baslangic_zamani")));}catch(Exception e){}
                try{ session.setSubjectId( cursor.getInt(cursor.getColumnIndex("ders_id")));}catch(Exception e){}
                try{ session.setStartTime( cursor.getLong(cursor.getColumnIndex("baslangic_zamani")));}catch(Exception e){}
                try{ session.setEndTime( cursor.getLong(cursor.getColumnIndex("bitis_zamani")));}catch(Exception e){}
                try{ session.setDuration( cursor.getLong(cursor.getColumnIndex("sure")));}catch(Exception e){}
                try{ session.setPreviousDuration( cursor.getLong(cursor.getColumnIndex("onceki_sure")));}catch(Exception e){}
                try{ session.setStatus( cursor.getInt(cursor.getColumnIndex("durum")));}catch(Exception e){}
            }
                cursor.close();
                db.close();
            return session;

        }catch(Exception e){

            Log.e("hataaaaa","sureleri al");

        }
        return null;
    }

    /**
     * Writes the paused duration to both sure and onceki_sure and sets durum 1.
     */
    public  int markPaused(int id, long duration) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sure",  duration);
        values.put("onceki_sure",  duration);
        values.put("durum", 1);

        return db.update("calismalar", values, " id = ?",
                new String[]{String.valueOf(id)});

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS calismalar (id INTEGER PRIMARY KEY AUTOINCREMENT, ders_id INTEGER,"
                + " ilk_baslangic_zamani INTEGER, baslangic_zamani INTEGER, bitis_zamani INTEGER, sure INTEGER,"
                + " onceki_sure INTEGER, durum INTEGER, son_guncelleme INTEGER, senkroizasyon INTEGER)");
    }

    /**
     * Only reruns onCreate, whose IF NOT EXISTS leaves an existing table and its rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
