/*
 * Stateless static helpers. The nanosecond form is the timestamp that records and HBase row keys
 * carry.
 */
package cern.nxcals.common.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

/**
 * Conversions between Instants, epoch nanoseconds and UTC strings such as {@code 2018-06-22 23:59:59.999000000}.
 */
public final class TimeUtils {
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    private static final DateTimeFormatter UTC_FORMATTER = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .toFormatter();

    private TimeUtils() {
    }

    public static long getNanosFromInstant(Instant instant) {
        // Example: epoch second 1 with nano 5 gives 1_000_000_005. The exact arithmetic throws
        // ArithmeticException past the range of a long.
        return Math.addExact(Math.multiplyExact(instant.getEpochSecond(), NANOS_PER_SECOND), instant.getNano());
    }

    public static Instant getInstantFromNanos(long nanos) {
        return Instant.ofEpochSecond(0, nanos);
    }

    public static Instant getInstantFromString(String utcTime) {
        // The text holds no zone; it is read as a local time and then fixed to UTC.
        return LocalDateTime.parse(utcTime, UTC_FORMATTER).toInstant(ZoneOffset.UTC);
    }
}
