/*
 * Stores a local date and time as six public ints and converts between them, Calendar and epoch
 * seconds, using the default time zone both ways. The three string methods build on each other,
 * each appending to the shorter form.
 */
package com.evmero.protocol.model.datas;

import java.util.Calendar;
import java.util.Locale;

/**
 * A local date and time as the band sends it, month counted from 1.
 */
public class TimeData {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;

    public TimeData(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /**
     * From epoch seconds, in the local time zone.
     */
    public TimeData(long timestampSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestampSeconds * 1000L);
        year = calendar.get(Calendar.YEAR);
        // Calendar counts months from 0, so adding 1 gives the month as stored here; for example,
        // MONTH 0 becomes 1 for January.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
    }

    public Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the milliseconds and the other fields that getInstance() filled with the
        // current time, so the result depends only on the six stored ints; month - 1 undoes the +1
        // above.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar;
    }

    public int getTimestampSeconds() {
        // Integer division drops the milliseconds, which clear() has already set to 0, and the
        // result is then cast down to int.
        return (int) (toCalendar().getTimeInMillis() / 1000L);
    }

    /** yyyy-MM-dd */
    public String toDatabaseDateString() {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    /** yyyy-MM-dd HH:mm */
    public String getDateAndClockForDb() {
        return toDatabaseDateString() + String.format(Locale.US, " %02d:%02d", hour, minute);
    }

    /** yyyy-MM-dd HH:mm:ss */
    public String toFullDateTimeString() {
        return getDateAndClockForDb() + String.format(Locale.US, ":%02d", second);
    }

    @Override
    public String toString() {
        return toFullDateTimeString();
    }
}
