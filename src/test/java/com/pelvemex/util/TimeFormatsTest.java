/*
 * Checks the system-log timestamp format in DateFormatSystemLog, the timestamp form written by
 * Utils.getGson(), and Utils.convertSecondsToDays. Parsing accepts zones with or without a colon
 * and fractions of zero, three or six digits. Formatting always writes six fraction digits and a
 * colon zone, and its output parses back to an equal Timestamp. Gson output is also compared
 * across threads to show that shared formatting gives identical text.
 */
package com.pelvemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The system log time format, the Gson timestamp format and durations in days.
 */
public class TimeFormatsTest {

    @Test
    public void parseKeepsMicrosecondsAndZone() throws Exception {
        // The -08:00 offset moves 10:17 to 18:17 UTC, and all six fraction digits survive because
        // Timestamp keeps nanoseconds.
        Timestamp ts = DateFormatSystemLog.parse("2012-02-21T10:17:27.988123-08:00");
        assertEquals(Instant.parse("2012-02-21T18:17:27.988123Z"), ts.toInstant());

        // no fraction and a zone without colon; three digits mean milliseconds
        assertEquals(Instant.parse("2012-02-21T18:17:27Z"),
                DateFormatSystemLog.parse("2012-02-21T10:17:27-0800").toInstant());
        assertEquals(Instant.parse("2012-02-21T18:17:27.988Z"),
                DateFormatSystemLog.parse("2012-02-21T18:17:27.988+0000").toInstant());
    }

    @Test
    public void formatWritesMicrosecondsAndZoneWithColonAndParsesBack() throws Exception {
        // setNanos replaces the .988 fraction entirely, so the timestamp carries 5000 ns, printed
        // as 000005. The local zone is not fixed by the test, hence the regular expression.
        Timestamp ts = new Timestamp(1329848247988L);
        ts.setNanos(5000);
        String text = DateFormatSystemLog.format(ts);
        assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.000005[+-]\\d\\d:\\d\\d"));
        // Equality includes the nanoseconds, so the round trip keeps the microsecond.
        assertEquals(ts, DateFormatSystemLog.parse(text));
    }

    @Test
    public void gsonWritesTimestampsWithMicroseconds() {
        Timestamp ts = new Timestamp(1532639084545L);
        // 545352000 ns is written as the six digits 545352.
        ts.setNanos(545352000);
        String json = Utils.getGson().toJson(ts);
        assertTrue(json, json.matches("\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.545352[+-]\\d\\d:\\d\\d\""));
    }

    /**
     * Four threads each serialize their own timestamp, 400 days apart, 2000 times. Any output
     * differing from the text made on the main thread is collected, so interference between
     * threads shows up as entries in wrong.
     */
    @Test
    public void gsonWritesTimestampsOfSeveralThreadsAlike() throws Exception {
        List<Thread> threads = new ArrayList<>();
        List<String> wrong = Collections.synchronizedList(new ArrayList<>());
        for (int t = 0; t < 4; t++) {
            Timestamp ts = new Timestamp(1532639084545L + t * 86400000L * 400);
            String expected = Utils.getGson().toJson(ts);
            threads.add(new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    String json = Utils.getGson().toJson(ts);
                    if (!expected.equals(json)) {
                        wrong.add(json);
                    }
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        assertTrue(wrong.toString(), wrong.isEmpty());
    }

    @Test
    public void convertSecondsToDays() {
        // 90061 = 86400 + 3600 + 60 + 1, so every unit is singular and the leftover second is
        // dropped. The 59 leftover seconds in the next case are dropped too.
        assertEquals("1 day 1 hour 1 minute ", Utils.convertSecondsToDays(90061));
        assertEquals("2 days 3 hours 4 minutes ", Utils.convertSecondsToDays(2 * 86400 + 3 * 3600 + 4 * 60 + 59));
        // Under one minute gives "0 minutes ", and fractional seconds are accepted.
        assertEquals("0 minutes ", Utils.convertSecondsToDays(59.9));
    }
}
