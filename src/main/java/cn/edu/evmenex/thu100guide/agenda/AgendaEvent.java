/*
 * A plain mutable holder with a getter and setter for each field and no checks: setters store what
 * they are given, null included, and getters hand back the same objects, so changing a returned
 * Date changes the event.
 */
package cn.edu.evmenex.thu100guide.agenda;

import java.util.Date;

/**
 * One agenda event, as AgendaUpdater reads it from the server's JSON and AgendaDataHelper stores
 * it in the events table.
 */
public class AgendaEvent {
    /**
     * Key under which the event is stored; saving another event with the same id replaces the
     * stored one, as AgendaRulesTest shows.
     */
    private long id;
    private String name;
    private String location;
    private String extraInfo;
    /**
     * Ready-made display text kept with the event, such as 09:00 or the whole-day label 全天;
     * nothing here works it out from begin and end.
     */
    private String friendlyBeginTime;
    /**
     * Likewise ready-made text for the whole span, such as 4月22日 09:00 - 11:30.
     */
    private String friendlyTimeRange;
    /**
     * Range queries take an event when its begin-to-end span overlaps the range; an end equal to
     * the range's start does not count.
     */
    private Date begin;
    private Date end;
    private Date createdAt;
    private Date updatedAt;
    private String rrule;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getFriendlyBeginTime() {
        return friendlyBeginTime;
    }

    public void setFriendlyBeginTime(String friendlyBeginTime) {
        this.friendlyBeginTime = friendlyBeginTime;
    }

    public String getFriendlyTimeRange() {
        return friendlyTimeRange;
    }

    public void setFriendlyTimeRange(String friendlyTimeRange) {
        this.friendlyTimeRange = friendlyTimeRange;
    }

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }
}
