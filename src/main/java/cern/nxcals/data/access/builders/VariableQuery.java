/*
 * Provides a staged fluent builder for variable-based queries. One InternalBuilder implements
 * every stage interface and returns itself typed as the next stage, so callers must go system,
 * then start time, then end time or duration (or atTime), then one or more variables, and finally
 * buildDataset. All state lives in a single QueryData that the builder fills and then asks to
 * build the Spark dataset. The default interface methods turn nanosecond longs and UTC strings
 * into Instants before the abstract methods run.
 */
package cern.nxcals.data.access.builders;

import com.google.common.base.Preconditions;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

import static cern.nxcals.common.utils.TimeUtils.getInstantFromNanos;
import static cern.nxcals.common.utils.TimeUtils.getInstantFromString;
import static java.util.Objects.requireNonNull;

/**
 * This class allows to build query using variable keys.
 */
public class VariableQuery {

    public static VariableSystemStage builder(SparkSession session) {
        return new VariableQuery.InternalBuilder(session);
    }

    private VariableQuery() {
    }

    static class InternalBuilder implements VariableStartTimeStage, VariableEndTimeStage, VariableBuildQueryStage,
            VariableStage, OngoingVariableStage, VariableSystemStage {

        private final QueryData data;

        private InternalBuilder(SparkSession session) {
            this.data = new QueryData(session);
        }

        @Override
        public VariableStartTimeStage system(String name) {
            requireNonNull(name, "System cannot be null!");
            this.data.setSystem(name);
            return this;
        }

        @Override
        public VariableEndTimeStage startTime(Instant time) {
            this.data.setStartTime(time);
            return this;
        }

        @Override
        public VariableStage atTime(Instant timeStamp) {
            // Produces a zero-length window whose start and end are the same instant, by setting
            // the start and then adding a zero duration.
            return this.startTime(timeStamp).duration(0);
        }

        @Override
        public VariableStage endTime(Instant time) {
            this.data.setEndTime(time);
            return this;
        }

        @Override
        public VariableStage duration(Duration duration) {
            // Negative durations are rejected and zero is accepted. The end is derived from the
            // stored start, which the stage order guarantees has been set: a start of 10:00 with
            // duration(5, MINUTES) gives an end of 10:05.
            Preconditions.checkArgument(!duration.isNegative(), "Query duration must be positive.");
            return this.endTime(data.getStartTime().plus(duration));
        }

        @Override
        public OngoingVariableStage variable(String name) {
            requireNonNull(name, "Variable name cannot be null!");
            // The false flag marks an exact variable name, while variableLike passes true so that
            // the expression is matched as a pattern.
            this.data.setVariableKey(name, false);
            return this;
        }

        @Override
        public OngoingVariableStage variableLike(String expression) {
            requireNonNull(expression, "Variable name cannot be null!");
            this.data.setVariableKey(expression, true);
            return this;
        }

        Map<String, String> toMap() {
            return data.toMap();
        }

        @Override
        public Dataset<Row> buildDataset() {
            return data.buildDataset();
        }
    }

    public interface VariableStartTimeStage {

        VariableEndTimeStage startTime(Instant time);

        /**
         * Treats the long as nanoseconds, the same unit QueryData uses when it serializes the
         * start and end times.
         */
        default VariableEndTimeStage startTime(long nanos) {
            return startTime(getInstantFromNanos(nanos));
        }

        default VariableEndTimeStage startTime(String startTimeUtc) {
            return startTime(getInstantFromString(startTimeUtc));
        }

        VariableStage atTime(Instant timeStamp);

        default VariableStage atTime(long nanos) {
            return atTime(getInstantFromNanos(nanos));
        }

        default VariableStage atTime(String timeStampUtc) {
            return atTime(getInstantFromString(timeStampUtc));
        }
    }

    public interface VariableEndTimeStage {
        VariableStage endTime(Instant time);

        default VariableStage endTime(long nanos) {
            return endTime(getInstantFromNanos(nanos));
        }

        default VariableStage endTime(String endTimeUtc) {
            return endTime(getInstantFromString(endTimeUtc));
        }

        VariableStage duration(Duration duration);

        /**
         * Treats a bare long as nanoseconds: duration(1_000_000_000) gives a one-second window.
         */
        default VariableStage duration(long nanos) {
            return duration(nanos, ChronoUnit.NANOS);
        }

        default VariableStage duration(long duration, TemporalUnit unit) {
            return duration(Duration.of(duration, unit));
        }
    }

    public interface VariableBuildQueryStage {
        Dataset<Row> buildDataset();
    }

    /**
     * Extends the build stage, so buildDataset becomes available only after the first variable has
     * been added, and more variables can still be chained.
     */
    public interface OngoingVariableStage extends VariableBuildQueryStage {
        OngoingVariableStage variable(String name);

        OngoingVariableStage variableLike(String expression);
    }

    public interface VariableStage {
        OngoingVariableStage variable(String name);

        OngoingVariableStage variableLike(String expression);
    }

    public interface VariableSystemStage {
        VariableStartTimeStage system(String name);
    }
}
