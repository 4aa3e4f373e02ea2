/*
 * Every stage method writes into the one QueryData and returns this, so one object serves as every
 * stage interface. The return types only control which call may follow: system, then a start time,
 * then an end time, duration or atTime, then optional fields and aliases, then build. Subclasses
 * supply the entity stages through addEntity and preBuild.
 */
package cern.nxcals.data.access.builders;

import cern.nxcals.data.access.builders.fluent.stages.BuildStage;
import cern.nxcals.data.access.builders.fluent.stages.DataContextStage;
import cern.nxcals.data.access.builders.fluent.stages.EndTimeStage;
import cern.nxcals.data.access.builders.fluent.stages.StartTimeStage;
import cern.nxcals.data.access.builders.fluent.stages.SystemStage;

import com.google.common.base.Preconditions;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Common stages of the entity queries over one {@link QueryData}; each subclass says how its entities are
 * given.
 */
abstract class FluentQuery<T> implements SystemStage<T>, StartTimeStage<T>, EndTimeStage<T>, DataContextStage<T>,
        BuildStage<T> {

    /**
     * Built up across all stage calls and read once in buildDataset.
     */
    private final QueryData data;

    FluentQuery(SparkSession session) {
        this.data = new QueryData(session);
    }

    @Override
    public StartTimeStage<T> system(String systemName) {
        data.setSystem(systemName);
        return this;
    }

    @Override
    public EndTimeStage<T> startTime(Instant startTime) {
        data.setStartTime(startTime);
        return this;
    }

    @Override
    public DataContextStage<T> atTime(Instant timeStamp) {
        // A zero-length window: start and end are the same instant, e.g. t gives [t, t].
        return startTime(timeStamp).duration(0);
    }

    @Override
    public DataContextStage<T> endTime(Instant endTime) {
        data.setEndTime(endTime);
        return this;
    }

    @Override
    public DataContextStage<T> duration(Duration duration) {
        // A zero duration passes; only a negative one throws IllegalArgumentException.
        Preconditions.checkArgument(!duration.isNegative(), "Query duration must be positive.");
        // Needs the start time already set. Example: a 10:00 start with a duration of 2 hours ends
        // at 12:00.
        return endTime(data.getStartTime().plus(duration));
    }

    @Override
    public DataContextStage<T> fields(String... fields) {
        return fields(Arrays.asList(fields));
    }

    @Override
    public DataContextStage<T> fields(Collection<String> fields) {
        data.addFields(fields);
        return this;
    }

    @Override
    public DataContextStage<T> fieldAliases(Map<String, List<String>> aliases) {
        data.addAliases(aliases);
        return this;
    }

    /**
     * Subclasses call this once per finished entity with its key-value map.
     */
    protected void addEntity(Map<String, String> entity) {
        data.addEntity(entity);
    }

    /**
     * Adds the entity still being built, if any.
     */
    protected abstract void preBuild();

    @Override
    public Dataset<Row> buildDataset() {
        // Must run before building, or the last entity still being built would be left out of the
        // query.
        preBuild();
        return data.buildDataset();
    }
}
