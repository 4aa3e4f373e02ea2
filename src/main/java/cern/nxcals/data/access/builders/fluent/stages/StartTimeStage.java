package cern.nxcals.data.access.builders.fluent.stages;

import cern.nxcals.common.utils.TimeUtils;

import java.time.Instant;

/**
 * Two routes lead on from here. startTime continues to an end-time stage for a range. atTime skips
 * the end time and goes straight to DataContextStage for a single instant.
 */
public interface StartTimeStage<T> {
    /**
     * Will set start time query parameter to the provided {@link Instant}
     *
     * @param startTime start time
     */
    EndTimeStage<T> startTime(Instant startTime);

    /**
     * Will set start time query parameter to the provided nano second epoch time
     *
     * @param startTime start time in unix nanos
     */
    default EndTimeStage<T> startTime(long startTime) {
        // A bare long is read as epoch nanoseconds.
        return startTime(TimeUtils.getInstantFromNanos(startTime));
    }

    /**
     * Will set start time query parameter to the provided String time
     *
     * @param startTime start time in UTC
     */
    default EndTimeStage<T> startTime(String startTime) {
        return startTime(TimeUtils.getInstantFromString(startTime));
    }

    /**
     * Will search for data at the provided timestamp
     * @param timeStamp timestamp
     * @return DataContextStage interface
     */
    DataContextStage<T> atTime(Instant timeStamp);


    /**
     * Will search for data at the provided timestamp
     * @param timeStamp timestamp in nanos
     * @return DataContextStage interface
     */
    default DataContextStage<T> atTime(long timeStamp){
        // A bare long is read as epoch nanoseconds, as in startTime(long).
        return atTime(TimeUtils.getInstantFromNanos(timeStamp));
    }

    /**
     * Will search for data at the provided timestamp
     * @param timeStampUtc timestamp in UTC format i.e.: 2018-06-22 23:59:59.999000000
     * @return DataContextStage interface
     */
    default DataContextStage<T> atTime(String timeStampUtc){
        return atTime(TimeUtils.getInstantFromString(timeStampUtc));
    }
}
