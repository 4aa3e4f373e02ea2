/*
 * Collects the parameters of one query as the fluent builders call its setters: system, time
 * window, variable keys, entity key-value maps, field names and aliases. The setters reject nulls
 * as they arrive. toMap then turns everything into a flat string map under the Constants keys,
 * with collections serialized by serializeOrThrow. buildDataset hands that map through the
 * query-data service to the data access service. System, start time and end time must be set
 * before toMap or buildDataset, because ImmutableMap.Builder rejects null values.
 */
package cern.nxcals.data.access.builders;

import cern.nxcals.common.utils.TimeUtils;
import cern.nxcals.data.access.Constants;
import cern.nxcals.data.access.api.DataAccessService;
import cern.nxcals.data.access.api.DataAccessServiceFactory;
import cern.nxcals.data.access.api.QueryDataService;
import cern.nxcals.data.access.api.QueryDataServiceFactory;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

import static cern.nxcals.data.access.builders.mapper.QueryBuilderMapper.serializeOrThrow;
import static java.util.Objects.requireNonNull;

/**
 * Built in helper class that encapsulates commonly required fields with access to internal query builder
 * through {@link VariableQuery.InternalBuilder#toMap()} method.
 *
 */
class QueryData {
    private String system;
    private Instant startTime;
    private Instant endTime;
    private final SparkSession session;
    /**
     * Maps each variable name or pattern to whether it is treated as a wildcard expression (true)
     * or an exact name (false).
     */
    private final Map<String, Boolean> variableKeys = new HashMap<>();
    private final Set<Map<String, String>> entities = new HashSet<>();
    private final List<String> fields = new ArrayList<>();
    private final Map<String, List<String>> aliases = new HashMap<>();

    QueryData(SparkSession session) {
        this.session = requireNonNull(session, "Spark session must not be null");
    }

    void setVariableKey(String key, boolean enableWildcard) {
        requireNonNull(key, "Variable key cannot be null!");
        // The first registration of a key wins. For example, variable("A") followed by
        // variableLike("A") keeps A mapped to false.
        if (!variableKeys.containsKey(key)) {
            this.variableKeys.put(key, enableWildcard);
        }
    }

    void setSystem(String name) {
        requireNonNull(name, "System cannot be null!");
        this.system = name;
    }

    void setStartTime(Instant startTime) {
        this.startTime = requireNonNull(startTime, "StartTime cannot be null!");
    }

    void setEndTime(Instant endTime) {
        this.endTime = requireNonNull(endTime, "EndTime cannot be null!");
    }

    void addEntity(Map<String, String> entityToAdd) {
        requireNonNullElements(entityToAdd, "Entity keys nor value cannot be null!");
        // The entity is stored as an immutable copy, so later changes to the caller's map do not
        // alter it. Because map equality is by content, the set keeps only one of two identical
        // entities.
        this.entities.add(ImmutableMap
                .copyOf(entityToAdd));
    }

    void addFields(Collection<String> fieldsToAdd) {
        requireNonNull(fieldsToAdd, "FieldsToAdd cannot be null!");
        Predicate<String> contains = fields::contains;
        // Nulls are skipped and order is kept. The stream checks and adds one element at a time,
        // so duplicates inside the input are dropped too: adding ["a","b","a"] to an empty list
        // gives ["a","b"].
        fieldsToAdd
                .stream()
                .filter(Objects::nonNull)
                .filter(contains.negate())
                .forEach(fields::add);
    }

    void addAliases(Map<String, List<String>> aliasesToAdd) {
        requireNonNull(aliasesToAdd, "AliasesToAdd cannot be null!");
        requireNonNullElements(aliasesToAdd, "Aliases");
        // An alias already present has its list replaced, not merged, by the new one.
        this.aliases.putAll(aliasesToAdd);
    }

    Instant getEndTime() {
        return endTime;
    }

    Instant getStartTime() {
        return startTime;
    }

    Map<String, String> toMap() {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                .put(Constants.SYSTEM_KEY, system)
                .put(Constants.START_TIME_KEY, String.valueOf(TimeUtils.getNanosFromInstant(startTime)))
                .put(Constants.END_TIME_KEY, String.valueOf(TimeUtils.getNanosFromInstant(endTime)))
                .put(Constants.KEY_VALUES_KEY, serializeOrThrow(entities))
                .put(Constants.FIELDS_KEY, serializeOrThrow(fields))
                .put(Constants.ALIASES_KEY, serializeOrThrow(aliases));

        // The variable entry is written only when at least one variable was registered, so
        // entity-based queries carry no such key.
        if (hasVariableKey()) {
            builder.put(Constants.VARIABLE_KEY, serializeOrThrow(variableKeys));
        }

        return builder.build();
    }

    private boolean hasVariableKey() {
        return !this.variableKeys.isEmpty();
    }


    Dataset<Row> buildDataset() {
        DataAccessService dataAccessService = DataAccessServiceFactory.createDataAccessService(session);
        QueryDataService queryDataService = QueryDataServiceFactory.createDataService();
        // New service instances are created on every call, and the map passed on is rebuilt from
        // the current state.
        return dataAccessService.createDataSetFor(queryDataService.loadQueryData(toMap()));
    }

    private static void requireNonNullElements(Map<String, ?> mapToCheck, String name) {
        Preconditions.checkArgument(!mapToCheck.containsKey(null), "Keys of " + name + " cannot be null!");
        Preconditions.checkArgument(!mapToCheck.containsValue(null), "Values of " + name + " cannot be null!");
    }
}
