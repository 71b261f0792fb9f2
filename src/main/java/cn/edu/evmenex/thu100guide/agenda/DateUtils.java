/*
 * Provides date helpers for an agenda: fixed begin and end limits parsed from constant strings,
 * start-of-day and end-of-day calculations, and readable time ranges built from Android string
 * resources. getFriendlyTimeRange combines friendlyYear, friendlyDay and formatDate. It uses
 * isWholeDay to leave out the time part when an event starts at midnight and lasts about one day.
 * Every day boundary comes from createLocalCalendar, so boundaries follow the device's default
 * time zone.
 */
package cn.edu.evmenex.thu100guide.agenda;

import android.content.Context;
import android.util.Log;

import cn.edu.evmenex.thu100guide.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private final static String TAG = "DateUtils";

    private static final String DATE_LIMIT_BEGIN_STR = "2011-04-22 00:00:00+0800";
    private static final String DATE_LIMIT_END_STR = "2011-04-24 23:59:59+0800";
    
    /**
     * The Z in the pattern reads the +0800 offset in the limit strings, so the parsed instants do
     * not depend on the device's time zone.
     */
    private static final SimpleDateFormat STANDARD_TIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
    
    public static Calendar getDateLimitBegin() {
        Calendar result = createLocalCalendar();
        try {
            // If parsing fails, the calendar keeps the current time that createLocalCalendar gave
            // it.
            result.setTime(STANDARD_TIME_FORMATTER.parse(DATE_LIMIT_BEGIN_STR));
        } catch (ParseException e) {
            Log.e(TAG, "Parse error?!", e);
        }
        return result;
    }
    
    public static Calendar getDateLimitEnd() {
        Calendar result = createLocalCalendar();
        try {
            result.setTime(STANDARD_TIME_FORMATTER.parse(DATE_LIMIT_END_STR));
        } catch (ParseException e) {
            Log.e(TAG, "Parse error?!", e);
        }
        return result;
    }
    
    public static Calendar createLocalCalendar() {
        // The locale sets calendar conventions only; the time zone is still the device default.
        return Calendar.getInstance(Locale.CHINA);
    }
    
    public static Date createLocalDate() {
        return new Date();
    }
    
    /**
     * Returns the beginning of the day that contains the given date.
     */
    public static Date beginningOfDay(Date date) {
        Calendar cal = createLocalCalendar();
        cal.setTime(date);
        return beginningOfDay(cal).getTime();
    }
    
    /**
     * Returns the beginning of the day that contains the given date.
     */
    public static Calendar beginningOfDay(Calendar date) {
        Calendar day = createLocalCalendar();
        // This set call leaves the milliseconds unchanged, so they are cleared separately on the
        // next line.
        day.set(date.get(Calendar.YEAR), 
                date.get(Calendar.MONTH), 
                date.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
    
    /**
     * Returns the end of the day that contains the given date.
     */
    public static Date endOfDay(Date date) {
        Calendar cal = createLocalCalendar();
        cal.setTime(date);
        return endOfDay(cal).getTime();
    }
    
    /**
     * Returns the end of the day that contains the given date.
     */
    public static Calendar endOfDay(Calendar date) {
        // Adding one day and then subtracting one millisecond gives the last instant of the same
        // day, for example 2011-04-22 23:59:59.999.
        Calendar day = beginningOfDay(date);
        day.add(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MILLISECOND, -1);
        return day;
    }
    
    public static String formatDate(Context context, Date date, int format) {
        // The format argument is a string resource id whose text is the pattern.
        SimpleDateFormat formatter = new SimpleDateFormat(
                context.getString(format), Locale.CHINA);
        return formatter.format(date);
    }
    
    public static String getFriendlyTimeRange(Context ctx, Date start, Date end) {
        StringBuilder sb = new StringBuilder();
        sb.append(friendlyYear(ctx, start));
        sb.append(friendlyDay(ctx, start));
        
        // A whole-day event gets only the year and day prefix, with no clock time.
        if (!isWholeDay(start, end)) {
            sb.append(formatDate(ctx, start, R.string.date_formats_time_only));
            // When end is null or equal to start, only the start time is shown.
            if (end != null && end.compareTo(start) != 0) {
                sb.append(" - ");
                // If end falls on a different day, it gets its own year and day prefix before its
                // time.
                if (beginningOfDay(start).compareTo(beginningOfDay(end)) != 0) {
                    // Not the same day, spells it out.
                    sb.append(friendlyYear(ctx, end));
                    sb.append(friendlyDay(ctx, end));
                }
                sb.append(formatDate(ctx, end, R.string.date_formats_time_only));
            }
        }
        return sb.toString();
    }
    
    public static String getFriendlyBeginTime(Context ctx, Date start, Date end) {
        return isWholeDay(start, end)
                ? ctx.getString(R.string.date_whole_day)
                : DateUtils.formatDate(ctx, start, R.string.date_formats_time_only);
    }
    
    // Returns whether the given start/end dates represents a one-day whole-day
    // event.
    private static boolean isWholeDay(Date start, Date end) {
        Calendar calStart = createLocalCalendar();
        calStart.setTime(start);
        // The start must be exactly midnight to the second; milliseconds are ignored.
        boolean isWholeDay = (calStart.get(Calendar.HOUR_OF_DAY) == 0 
                && calStart.get(Calendar.MINUTE) == 0 
                && calStart.get(Calendar.SECOND) == 0);
        if (isWholeDay) {
            if (end == null) {
                isWholeDay = true;
            } else {
                // difference in seconds
                long difference = (end.getTime() - start.getTime()) / 1000L;
                // differ by one day?
                isWholeDay = (difference >= 86400 - 60 && difference <= 86400);
            }
        }
        return isWholeDay;
    }
    
    // Returns a formatted date string for the date's day portion, relative to
    // today's date.
    private static String friendlyDay(Context context, Date time) {
        Date day = beginningOfDay(time);
        Date today = beginningOfDay(new Date());
        // Integer division truncates, so a date tomorrow gives 86400000 ms / 1000 / 3600 / 24 = 1,
        // and past dates give negative values.
        int daysBetween = (int) ((day.getTime() - today.getTime()) / 1000L / 3600L / 24L);
        // Today needs no prefix; the caller's time part alone is enough.
        if (daysBetween == 0)
            return "";
        String[] days = context.getResources().getStringArray(R.array.num_day_names);
        // Negative offsets, and offsets past the end of the resource array, fall back to the full
        // date format.
        if (daysBetween < days.length && daysBetween >= 0) {
            return days[daysBetween] + " ";
        } else {
            return formatDate(context, time, R.string.date_formats_date_only);
        }
    }

    // Returns year info, if it's not the current year.
    private static String friendlyYear(Context context, Date time) {
        // Uses the default calendar rather than createLocalCalendar; it only compares the event's
        // year with the current year.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time.getTime());
        int day_year = cal.get(Calendar.YEAR);
        int current_year = Calendar.getInstance().get(Calendar.YEAR);
        return
                day_year == current_year ? "" :
                    ("" + cal.get(Calendar.YEAR) + context.getString(R.string.date_fields_year_mid));
    }
}
