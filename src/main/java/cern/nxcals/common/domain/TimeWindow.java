package cern.nxcals.common.domain;

import java.time.Instant;

import lombok.Value;

/**
 * A closed time window. Disjoint windows intersect to a window whose start lies after its end.
 */
@Value
public class TimeWindow {
    Instant startTime;
    Instant endTime;

    public static TimeWindow between(Instant startTime, Instant endTime) {
        return new TimeWindow(startTime, endTime);
    }

    public TimeWindow intersect(TimeWindow other) {
        return intersect(other.startTime, other.endTime);
    }

    /**
     * A null bound is open.
     */
    public TimeWindow intersect(Instant start, Instant end) {
        Instant newStart = start == null || start.isBefore(startTime) ? startTime : start;
        Instant newEnd = end == null || end.isAfter(endTime) ? endTime : end;
        return between(newStart, newEnd);
    }
}
