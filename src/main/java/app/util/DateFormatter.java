/*
 * Turns Dates into locale-styled date and time strings in a chosen or default zone, compares dates
 * by calendar day, and renders second counts as clock-style durations. The public formatters take
 * a formatter from android.text.format.DateFormat for the given context and pass it through the
 * private format overload, which applies the zone.
 */
package app.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Date, time and duration texts. */
public final class DateFormatter {
    private DateFormatter() {
    }

    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Both calendars use the device's default zone, so two instants on either side of local
        // midnight count as different days.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        return format(android.text.format.DateFormat.getTimeFormat(context), date, zone);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        return format(android.text.format.DateFormat.getMediumDateFormat(context), date, zone);
    }

    /** Date and time; a null zone means the device's. */
    public static String format(Context context, Date date, TimeZone zone) {
        return formatDate(context, date, zone) + " " + formatTime(context, date, zone);
    }

    private static String format(DateFormat format, Date date, TimeZone zone) {
        // A null zone falls back to the device default; the zone is set on the formatter before
        // every use.
        format.setTimeZone(zone != null ? zone : TimeZone.getDefault());
        return format.format(date);
    }

    /** A duration in seconds as h:mm:ss or m:ss; empty for null. */
    public static String formatDuration(Integer seconds) {
        if (seconds == null) return "";
        // Example: 3725 gives h 1, m 62 % 60 = 2, s 5, so "1:02:05"; 125 has no hours and gives
        // "2:05".
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }
}
