/*
 * Holds one session row as boxed fields, so each value stays null until it is set. SessionDatabase
 * fills it on insert and in getLastSession, and Serviss keeps one as the running session and uses
 * its id for every row update.
 */
package com.obrovex.tusiyerapp;

public final class StudySession {

    private Integer id;
    private Integer subjectId;
    private Long firstStart;
    private Long startTime;
    private Long endTime;
    private Long duration;
    private Long previousDuration;
    private Integer status;
    /**
     * No setter exists for lastUpdate, so it stays null and insertSession writes NULL for
     * son_guncelleme.
     */
    private Integer lastUpdate;
    private Integer syncFlag;

    public final Long getStartTime() {
        return this.startTime;
    }

    public final void setSubjectId(Integer subjectId) {
        this.subjectId = subjectId;
    }

    public final void setStartTime( Long startTime) {
        this.startTime = startTime;
    }

    public final Long getEndTime() {
        return this.endTime;
    }

    public final void setStatus( Integer status) {
        this.status = status;
    }

    public final void setEndTime( Long endTime) {
        this.endTime = endTime;
    }

    public final Integer getSubjectId() {
        return this.subjectId;
    }

    public final void setId( Integer id) {
        this.id = id;
    }

    public final void setFirstStart( Long firstStart) {
        this.firstStart = firstStart;
    }

    public final Integer getStatus() {
        return this.status;
    }

    public final void setSyncFlag( Integer syncFlag) {
        this.syncFlag = syncFlag;
    }

    public final void setPreviousDuration( Long previousDuration) {
        this.previousDuration = previousDuration;
    }

    
    /**
     * Null until insertSession sets it; Serviss unboxes it to int, which throws
     * NullPointerException if it is still null.
     */
    public final Integer getId() {
        return this.id;
    }

    public final void setDuration( Long duration) {
        this.duration = duration;
    }

    
    public final Long getFirstStart() {
        return this.firstStart;
    }

    
    public final Long getPreviousDuration() {
        return this.previousDuration;
    }

    
    public final Integer getSyncFlag() {
        return this.syncFlag;
    }

    
    public final Integer getLastUpdate() {
        return this.lastUpdate;
    }

    
    public final Long getDuration() {
        return this.duration;
    }
}
