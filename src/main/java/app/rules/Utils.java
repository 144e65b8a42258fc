package app.rules;

import android.os.Build;
import android.util.Patterns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/** Static helpers for strings, local dates and plain files. Dates are local wall time with no zone. */
public class Utils
{
    /** The "no date" value: a local midnight, one instance, never changed. */
    public static final Date minDate = new GregorianCalendar(1899, Calendar.DECEMBER, 30).getTime();
    /** The "no end" value, after any real date. */
    public static final Date maxDate = new GregorianCalendar(9999, Calendar.DECEMBER, 31, 23, 59, 59).getTime();

    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    /** Reads what getDateTimeFormat writes; the minDate and maxDate instances come back as themselves. */
    public static Date parseDateTime(String text) throws ParseException {
        Date date = getDateTimeFormat().parse(text.trim());
        if (date.getTime() == minDate.getTime()) return minDate;
        if (date.getTime() == maxDate.getTime()) return maxDate;
        return date;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) return false;
        Calendar ca = calendar(a), cb = calendar(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** 0 = Sunday .. 6 = Saturday. */
    public static int getDayOfWeek(Date date) {
        return calendar(date).get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** The local day of the year, or -1 for a date that is not after minDate. */
    public static int getDayOfYear(Date date) {
        if (!date.after(minDate)) return -1;
        return calendar(date).get(Calendar.DAY_OF_YEAR);
    }

    public static Date truncateToDay(Date date) {
        return withTime(date, 0, 0, 0);
    }

    public static Date withTime(Date date, int hour, int minute, int second) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date addDays(Date date, int days) {
        Calendar c = calendar(date);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    public static Date addMinutes(Date date, int minutes) {
        return new Date(date.getTime() + minutes * 60000L);
    }

    public static Date addSeconds(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    /** Whole minutes from b to a; negative when a is before b. */
    public static int minutesBetween(Date a, Date b) {
        return (int) ((a.getTime() - b.getTime()) / 60000L);
    }

    /** Whole seconds from b to a; negative when a is before b. */
    public static long secondsBetween(Date a, Date b) {
        return (a.getTime() - b.getTime()) / 1000L;
    }

    /** Days, with their fraction, between two dates in either order. */
    public static double daysBetween(Date from, Date to) {
        return Math.abs(to.getTime() - from.getTime()) / 86400000.0;
    }

    public static int getSecondsOfDay(Date date) {
        Calendar c = calendar(date);
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    public static int getMinutesOfDay(Date date) {
        Calendar c = calendar(date);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** The element that equals the text, case ignored, or "" when there is none. */
    public static String findIgnoreCase(List<String> list, String text) {
        for (String item : list) {
            if (item.equalsIgnoreCase(text)) return item;
        }
        return "";
    }

    public static List<String> parseCsv(String text) {
        List<String> result = new ArrayList<>();
        if (isEmpty(text)) return result;
        for (String item : text.split(",")) {
            item = item.trim();
            if (item.length() > 0) result.add(item);
        }
        return result;
    }

    public static String joinCsv(List<String> list) {
        return String.join(",", list);
    }

    public static boolean containsAny(String text, String[] parts) {
        for (String part : parts) {
            if (text.contains(part)) return true;
        }
        return false;
    }

    public static boolean looksLikeUrl(String text) {
        return !isEmpty(text) && Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static List<String> readLines(String path) throws IOException {
        return new ArrayList<>(Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8));
    }

    /** Writes the lines to the file, replacing what it held. */
    public static void writeLines(String path, List<String> lines) throws IOException {
        Files.write(new File(path).toPath(), lines, StandardCharsets.UTF_8);
    }

    public static void writeBytes(String path, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }
}
