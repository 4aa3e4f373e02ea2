package cern.nxcals.data.access.api;

import cern.nxcals.common.domain.TimeWindow;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/**
 * Splits a query window between the two storages: HBase holds the records from the boundary (now less
 * {@link #HBASE_PERIOD}) on, HDFS the older ones. The windows never overlap, so a record is read once.
 */
final class DataSourceTimeWindow {
    static final Duration HBASE_PERIOD = Duration.ofDays(1);

    private final Optional<TimeWindow> hbaseTimeWindow;
    private final Optional<TimeWindow> hdfsTimeWindow;

    private DataSourceTimeWindow(Optional<TimeWindow> hbaseTimeWindow, Optional<TimeWindow> hdfsTimeWindow) {
        this.hbaseTimeWindow = hbaseTimeWindow;
        this.hdfsTimeWindow = hdfsTimeWindow;
    }

    static DataSourceTimeWindow getTimeWindows(Instant startTime, Instant endTime) {
        Instant boundary = Instant.now().minus(HBASE_PERIOD);
        TimeWindow window = TimeWindow.between(startTime, endTime);
        Optional<TimeWindow> hbase = endTime.isBefore(boundary) ? Optional.empty()
                : Optional.of(window.intersect(boundary, null));
        Optional<TimeWindow> hdfs = startTime.isBefore(boundary)
                ? Optional.of(window.intersect(null, boundary.minusNanos(1))) : Optional.empty();
        return new DataSourceTimeWindow(hbase, hdfs);
    }

    Optional<TimeWindow> getHbaseTimeWindow() {
        return hbaseTimeWindow;
    }

    Optional<TimeWindow> getHdfsTimeWindow() {
        return hdfsTimeWindow;
    }
}
