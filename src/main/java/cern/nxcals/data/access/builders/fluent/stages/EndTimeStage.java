package cern.nxcals.data.access.builders.fluent.stages;

import cern.nxcals.common.utils.TimeUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;

/**
 * The end of the range is given either as an absolute time or as a length added to the start time.
 * Both routes lead to DataContextStage.
 */
public interface EndTimeStage<T> {
    /**
     * Will set end time query parameter to the provided {@link Instant}
     *
     * @param endTime end time
     */
    DataContextStage<T> endTime(Instant endTime);

    /**
     * Will set end time query parameter to the provided nano second epoch time
     *
     * @param endTime end time in unix nanos
     */
    default DataContextStage<T> endTime(long endTime) {
        // A bare long is read as epoch nanoseconds, not milliseconds.
        return endTime(TimeUtils.getInstantFromNanos(endTime));
    }

    /**
     * Will set end time query parameter to the provided String time
     *
     * @param endTimeUtc end time in UTC
     */
    default DataContextStage<T> endTime(String endTimeUtc) {
        return endTime(TimeUtils.getInstantFromString(endTimeUtc));
    }

    /**
     * Will add a duration to the query start time and set the result as end time
     *
     * @param duration Duration
     */
    DataContextStage<T> duration(Duration duration);

    /**
     * Will add a nanosecond duration to the query start time and set the result as end time
     *
     * @param duration duration in nanos
     */
    default DataContextStage<T> duration(long duration) {
        // A unitless long is taken as nanoseconds. For example, 1_000_000_000 gives one second.
        return duration(duration, ChronoUnit.NANOS);
    }

    /**
     * Will add a duration to the query start time and set the result as end time
     *
     * @param duration duration value matching the amount of the supplied temporal unit.
     * @param unit     duration temporal unit.
     *
     */
    default DataContextStage<T> duration(long duration, TemporalUnit unit) {
        // Duration.of accepts only units with an exact length, with DAYS counted as 24 hours.
        // MONTHS or YEARS throw instead of giving a value. For example, (5, MINUTES) becomes PT5M.
        return duration(Duration.of(duration, unit));
    }
}
