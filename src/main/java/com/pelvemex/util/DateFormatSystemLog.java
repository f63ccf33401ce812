package com.pelvemex.util;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Format the dates in System log. The format can't be handled by SimpleDateFormat.
 *
 */
public class DateFormatSystemLog {
    private static final Logger logger = Logger.getLogger("util");

    public static final String ISO_8601_TIME_FORMAT_STR = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    // SimpleDateFormat is not thread-safe.
    @VisibleForTesting
    static protected SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat(ISO_8601_TIME_FORMAT_STR);

    private static final int MICROSEC_LEN = 6;

    /**
     * This counter is touched only inside the synchronized parse. The warning is logged on the
     * first call and every tenth after that.
     */
    private static int noTimeZoneCount = 0;
    private static final int LOG_NO_TIME_ZONE_FREQ = 10;

    /**
     * Parse a date in the format below:
     * "2012-02-21T10:17:27.988-0800".
     *
     * @param s, Date string.
     * @return Timestamp.
     * @throws ParseException
     */
    public synchronized static Timestamp parse(String s) throws ParseException, NumberFormatException {
        // Special handling of TimeZone Offset.
        int timezoneOffsetSignIdx = s.lastIndexOf("+");
        if (timezoneOffsetSignIdx == -1) {
            timezoneOffsetSignIdx = s.lastIndexOf("-");
        }
        String timeZoneOffset  = null;
        // The "-" fallback also finds the date's own hyphens, so any sign before index 19 means no
        // zone. For "2012-02-21T10:17:27" that index is 7, and the local offset in force at the
        // parsed date is appended.
        if (timezoneOffsetSignIdx < 19) {
            if ((noTimeZoneCount++ % LOG_NO_TIME_ZONE_FREQ) == 0) {
                logger.warn("Parsing time string with no timezone: " + s);
            }
            Date localDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s);
            SimpleDateFormat ISO8601TimeZone = new SimpleDateFormat("Z");
            timeZoneOffset = ISO8601TimeZone.format(localDate);
            s = s + timeZoneOffset;
        } else if (s.substring(s.length() - 4).contains(":")) {
            // Remove the colon on tz, SimpleDateFormat can't parse it.
            s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
        }

        // Make sure the date has micro second.
        // If the date string doesn't contain dot, add micro second 0 to the date.
        // The microsecond part of the string is also later used to construct the timestamp object.
        int lastDotPos = s.lastIndexOf('.');
        // When there is no fraction, ".000000" goes before the five-character offset, so
        // "...27-0800" becomes "...27.000000-0800".
        if (lastDotPos == -1) {
            s = s.substring(0, s.length() - 5) + ".000000" + s.substring(s.length() - 5);
            lastDotPos = s.lastIndexOf('.');
        }

        timezoneOffsetSignIdx = s.lastIndexOf("+");
        if (timezoneOffsetSignIdx == -1) {
            timezoneOffsetSignIdx = s.lastIndexOf("-");
        }
        String microString = "0";
        microString = s.substring(lastDotPos + 1, timezoneOffsetSignIdx);

        // Make sure there is six digit, microseconds.
        int paddingLen = MICROSEC_LEN - microString.length();
        // The fraction is right-padded to six digits, so "988" becomes "988000", meaning 988000
        // microseconds.
        if (paddingLen > 0) {
            char[] padding = new char[paddingLen];
            Arrays.fill(padding, '0');
            s = s.substring(0, timezoneOffsetSignIdx) + new String(padding) + s.substring(timezoneOffsetSignIdx);
            microString = microString + new String(padding);
        }
        // A finer fraction, such as nanoseconds, keeps its first six digits.
        microString = microString.substring(0, MICROSEC_LEN);
        // Drop extra mill-second pieces of the date string.
        s = s.replaceFirst("(\\.\\d\\d\\d)\\d*", "$1");
        // The regex has already cut the fraction to three digits, so SSS reads milliseconds only.
        Date d = ISO8601FORMAT.parse(s);
        int micro = Integer.parseInt(microString);

        // Time stamp the nano second.
        Timestamp timestamp = new Timestamp(d.getTime());
        // setNanos replaces the whole fractional second, so 988123 microseconds gives 988123000
        // nanoseconds.
        timestamp.setNanos(micro * 1000);
        return timestamp;
    }

    /**
     * Format a date in the format below:
     * "2012-02-21T10:17:27.988123-07:00".
     *
     * @param timestamp, base Timestamp.
     * @return String.
     */
    public synchronized static String format(Timestamp timestamp) {
        String s;
        // The result ends "ss.SSS-0800". The last eight characters, "SSS-0800", are rebuilt below.
        s = ISO8601FORMAT.format(timestamp);

        // Construct the micro second part from Nanoseconds; the string been thru SimpleDateFormat
        // doesn't contain full microseconds.
        int micro = timestamp.getNanos() / 1000;
        // Left-padding keeps six digits, so 5000 nanoseconds gives 5 and then "000005".
        // Sub-microsecond nanoseconds are truncated.
        String microString = "" + micro;
        int paddingLen = MICROSEC_LEN - microString.length();
        if (paddingLen > 0) {
            char[] padding = new char[paddingLen];
            Arrays.fill(padding, '0');
            microString = new String(padding) + microString;
        }
        s = s.substring(0, s.length() - 8) + microString + s.substring(s.length() - 5);

        // The format doesn't have the colon in the zone offset, add one.
        s = s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
        return s;
    }
 }
