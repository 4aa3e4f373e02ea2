/*
 * Turns a data-access query map into a set of ResourceQueryData descriptors, each pairing an
 * entity's resources (or none) with a time window and the fields to read. loadQueryData parses the
 * start and end nanosecond times, then branches. With a variable key, variables are looked up by
 * system and name, their configurations overlapping the window are kept, and each configuration's
 * entity resources are fetched. Otherwise, entity key-value filters are checked against the
 * system's Avro entity key schema and used to find matching entities. Field sets join the
 * entity-id and timestamp system fields with schema fields, filtered by the requested names and
 * aliases; the three injected services are the only shared state.
 */
package cern.nxcals.data.access.api;

import cern.nxcals.common.SystemFields;
import cern.nxcals.common.domain.EntityResourcesData;
import cern.nxcals.common.domain.SchemaData;
import cern.nxcals.common.domain.SystemData;
import cern.nxcals.common.domain.TimeWindow;
import cern.nxcals.common.domain.VariableConfigData;
import cern.nxcals.common.domain.VariableData;
import cern.nxcals.common.utils.TimeUtils;
import cern.nxcals.data.access.Constants;
import cern.nxcals.data.access.builders.mapper.QueryBuilderMapper;
import cern.nxcals.service.client.api.internal.InternalEntitiesResourcesService;
import cern.nxcals.service.client.api.internal.InternalSystemService;
import cern.nxcals.service.client.api.internal.InternalVariableService;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.commons.collections.CollectionUtils;
import org.apache.spark.sql.types.DataTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class QueryDataServiceImpl implements QueryDataService {

    private static final Logger log = LoggerFactory.getLogger(QueryDataServiceImpl.class);
    /**
     * Filled with the field name, its value and the system name when the record builder rejects an
     * entry of an entity key-value filter.
     */
    @VisibleForTesting
    static final String SCHEMA_MISMATCH_ERROR_MESSAGE_FORMAT = "The field %s and value %s don't"
            + " match the schema for system %s";
    @VisibleForTesting
    static final String NO_SYSTEM_FOUND_ERROR_MESSAGE_FORMAT =
            "The NXCALS DataAccess format requires SYSTEM_KEY to be declared in the query!";
    /**
     * Compared with each variable name's flag in getVariableDataSet: true selects a like-lookup,
     * while false or a null flag selects an exact-name lookup, since Boolean.equals(null) is
     * false.
     */
    private static final Boolean WILDCARD_ENABLED = true;

    private final InternalSystemService systemService;
    private final InternalVariableService variableService;
    private final InternalEntitiesResourcesService entitiesResourcesService;

    QueryDataServiceImpl(InternalSystemService systemService, InternalVariableService variableService,
            InternalEntitiesResourcesService entitiesResourcesService) {
        this.systemService = systemService;
        this.variableService = variableService;
        this.entitiesResourcesService = entitiesResourcesService;
    }

    @Override
    public Set<ResourceQueryData> loadQueryData(Map<String, String> query) {
        log.debug("Loading data from query={}", query);
        // Both times are nanoseconds, later turned into Instants via getInstantFromNanos; a
        // missing key makes Long.parseLong(null) throw NumberFormatException before any service is
        // called.
        long startTime = getTimeFieldFromQueryMap(Constants.START_TIME_KEY, query);
        long endTime = getTimeFieldFromQueryMap(Constants.END_TIME_KEY, query);
        log.debug("Querying for interval [{},{}]", startTime, endTime);
        log.debug("Start building entityQueryData for query={}", query);

        // A query carrying the variable key takes the variable path even if it also holds entity
        // key values, which are then ignored.
        if (query.containsKey(Constants.VARIABLE_KEY)) {
            return getVariablesQueryData(query, startTime, endTime);
        } else {
            return getEntityQueryData(query, startTime, endTime);
        }
    }

    private String getSystemNameFrom(Map<String, String> query) {
        // A missing system key throws IllegalArgumentException with the message above; a key
        // present with a null value passes and yields null.
        Preconditions.checkArgument(query.containsKey(Constants.SYSTEM_KEY), NO_SYSTEM_FOUND_ERROR_MESSAGE_FORMAT);
        return query.get(Constants.SYSTEM_KEY);
    }

    private Set<ResourceQueryData> getEntityQueryData(Map<String, String> query, long startTime, long endTime) {

        // A null lookup result fails inside getEntityQueries with a NullPointerException, before
        // the resources service is called.
        SystemData systemData = systemService.findByName(getSystemNameFrom(query));

        Collection<Map<String, Object>> queries = getEntityQueries(query, systemData);
        Set<EntityResourcesData> entityResourceData =
                entitiesResourcesService.findBySystemIdKeyValuesLikeAndTimeWindow(systemData.getId(), queries,
                        startTime, endTime);

        log.debug("Build query for Set<entityResourceData>={}, startTime={}, endTime={}", entityResourceData, startTime,
                endTime);

        Instant start = TimeUtils.getInstantFromNanos(startTime);
        Instant stop = TimeUtils.getInstantFromNanos(endTime);
        // With no matching entity, the result is one descriptor without a resource, carrying only
        // the aliased entity-id field and the unaliased timestamp field.
        if (CollectionUtils.isEmpty(entityResourceData)) {
            return Collections.singleton(new ResourceQueryData(Optional.empty(), start, stop,
                    getSystemFields(systemData, false), Optional.empty()));
        } else {
            // Each entity gets its own field set, because requested names and aliases are resolved
            // against that entity's own schema.
            Set<ResourceQueryData> queryData = entityResourceData.stream().map(e -> {
                return new ResourceQueryData(Optional.of(e), start, stop,
                        getRequestedEntityFields(getAliases(query), getFields(query), e.getSystemData(),
                                e.getSchemaData()), Optional.empty());
            }).collect(Collectors.toSet());
            // Each entity drops the requested names its own schema lacks; a name that every one lacks is reported.
            DataAccessServiceImpl.verifyNoneMissing(getFields(query).stream()
                    .map(f -> new DataAccessFieldBuilder(f).build()).collect(Collectors.toSet()),
                    queryData.stream().flatMap(q -> q.getFields().stream()).collect(Collectors.toSet()));
            return queryData;
        }
    }

    private List<String> getFields(Map<String, String> query) {
        // An absent fields key gives an empty list, which getAllFieldsFromEntitySchemas reads as
        // "all schema fields".
        String serializedFields = query.get(Constants.FIELDS_KEY);
        if (serializedFields == null) {
            return Collections.emptyList();
        }
        return QueryBuilderMapper.deserializeOrThrow(serializedFields, Constants.FIELDS_TYPE);
    }

    private Map<String, List<String>> getAliases(Map<String, String> query) {
        // An absent aliases key gives an empty map, which turns alias handling off for every
        // entity.
        String serializedAliases = query.get(Constants.ALIASES_KEY);
        if (serializedAliases == null) {
            return Collections.emptyMap();
        }
        return QueryBuilderMapper.deserializeOrThrow(serializedAliases, Constants.ALIASES_TYPE);
    }

    private Collection<Map<String, Object>> getEntityQueries(Map<String, String> query, SystemData systemData) {
        Objects.requireNonNull(systemData, "System data cannot be null!");

        // The system's entity key definitions are an Avro schema in JSON; every filter map is
        // checked as a record of that schema.
        Schema schema = new Schema.Parser().parse(systemData.getEntityKeyDefinitions());
        Set<Map<String, Object>> queries =
                QueryBuilderMapper.deserializeOrThrow(query.get(Constants.KEY_VALUES_KEY),
                        Constants.KEY_VALUES_TYPE);
        return verifyAndGetQueries(systemData, schema, queries);
    }

    private Set<Map<String, Object>> verifyAndGetQueries(SystemData systemData, Schema schema,
                                                         Set<Map<String, Object>> queries) {

        for (Map<String, Object> query : queries) {

            // A fresh builder per filter map keeps values set for one map from counting toward the
            // next.
            GenericRecordBuilder genericRecordBuilder = new GenericRecordBuilder(schema);
            for (Map.Entry<String, Object> entry : query.entrySet()) {
                String fieldName = entry.getKey();
                Object value = entry.getValue();
                // Any exception from set, for example a name the schema lacks, is rethrown as
                // IllegalArgumentException naming the field, value and system.
                try {
                    genericRecordBuilder.set(fieldName, value);
                } catch (Exception exception) {
                    throw new IllegalArgumentException(String.format(SCHEMA_MISMATCH_ERROR_MESSAGE_FORMAT, fieldName,
                            value, systemData.getName()), exception);
                }
            }
            // The built record is discarded; build runs only so its whole-record checks apply, and
            // its exceptions propagate unwrapped, unlike those from set.
            genericRecordBuilder.build();
        }
        // The input set is returned unchanged, since this method only validates.
        return queries;
    }

    private Set<DataAccessField> getRequestedEntityFields(Map<String, List<String>> aliases, List<String> fields,
                                                          SystemData system, SchemaData schema) {
        // getSystemFields builds a new HashSet on each call, so adding the schema fields here
        // changes nothing shared.
        Set<DataAccessField> resultFields = getSystemFields(system, false);
        resultFields.addAll(getAllFieldsFromEntitySchemas(schema, transposeAliasFields(aliases), fields));
        log.debug("Get set of requested addFields = {}", resultFields);
        return resultFields;
    }

    // Maps each field to its alias; a field listed under several aliases keeps the last one
    private Map<String, String> transposeAliasFields(Map<String, List<String>> aliasFields) {
        // LinkedHashMap keeps insertion order, and getFieldsOrderedByAliasPreference treats that
        // order as the alias preference order.
        Map<String, String> fieldAlias = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : aliasFields.entrySet()) {
            entry.getValue().forEach((value) -> {
                fieldAlias.put(value, entry.getKey());
            });
        }
        return fieldAlias;
    }

    private List<DataAccessField> getAllFieldsFromEntitySchemas(SchemaData schema, Map<String, String> fieldAlias,
                                                                List<String> requestedFields) {
        // A null schema adds no data fields, so the caller's system fields are all that remain.
        if (schema == null) {
            return Collections.emptyList();
        }
        Schema parsedSchema = new Schema.Parser().parse(schema.getSchemaJson());
        // Names recognized by SystemFields.isFieldName are dropped here; the system columns come
        // from getSystemFields instead.
        List<String> schemaFields = parsedSchema.getFields().stream()
                .map(Schema.Field::name)
                .filter(f -> !SystemFields.isFieldName(f))
                // Encoded names are compared and handed on in the plain form that the client uses.
                .map(DataAccessServiceImpl::desanitizeIfNeeded)
                .collect(Collectors.toList());

        // A non-empty request keeps schema order and silently drops unknown names: for schema [a,
        // b, c] and request [c, x], the result is [c].
        if (!requestedFields.isEmpty()) {
            schemaFields = schemaFields.stream()
                    .filter(requestedFields::contains)
                    .collect(Collectors.toList());
        }
        // With aliases, the first field in preference order takes its alias; a later field mapped
        // to an alias already used is added without one.
        if (!fieldAlias.isEmpty()) {
            List<DataAccessField> fields = new ArrayList<>();
            // Example: aliases {v: [x, y]} transpose to {x: v, y: v}; schema [y, x, z] sorts to
            // [z, x, y], so z is built with alias(null), x gets v, and y, whose alias v is already
            // taken, is added plain.
            for (String field : getFieldsOrderedByAliasPreference(fieldAlias, schemaFields)) {
                // The check scans the fields built so far for one already carrying this field's
                // alias.
                if (fields.stream().noneMatch(f -> (f.hasAlias() && f.getAlias().equals(fieldAlias.get(field))))) {
                    fields.add(new DataAccessFieldBuilder(field).alias(fieldAlias.get(field)).build());
                }
                else {
                    fields.add(new DataAccessFieldBuilder(field).build());
                }
            }
            return fields;
        } else {
            return schemaFields.stream()
                    .map(f -> new DataAccessFieldBuilder(f).build())
                    .collect(Collectors.toList());
        }
    }

    private List<String> getFieldsOrderedByAliasPreference(Map<String, String> fieldAlias, List<String> fields) {
        List<String> aliasedFields = new ArrayList<>(fieldAlias.keySet());
        // Sorts the given list in place by position in the alias map; unmapped fields get index
        // -1, so they come first, and the stable sort keeps them in schema order.
        fields.sort(Comparator.comparing(aliasedFields::indexOf));

        return fields;
    }

    private Set<ResourceQueryData> getVariablesQueryData(Map<String, String> query, long startTime, long endTime) {
        String systemName = getSystemNameFrom(query);
        // Both lookups throw IllegalArgumentException when a name has no match, so one unknown
        // variable fails the whole request.
        Set<VariableData> variableDataSet = getVariableDataSet(systemName, query);

        return getResourceQueryDataSet(variableDataSet, startTime, endTime);
    }

    private Set<ResourceQueryData> getResourceQueryDataSet(Set<VariableData> variableDataSet, long startTime,
            long endTime) {
        // Descriptors from every variable and configuration are merged into this one set.
        Set<ResourceQueryData> queryData = new HashSet<>();
        Instant from = TimeUtils.getInstantFromNanos(startTime);
        Instant to = TimeUtils.getInstantFromNanos(endTime);
        for (VariableData variableData : variableDataSet) {
            // A configuration is kept when its validity overlaps the window, and a null stamp
            // counts as open. With a window of 10 to 20, a configuration valid from 20 is dropped
            // because 20 is not before 20.
            Set<VariableConfigData> configs = variableData.getConfigData().stream().filter(
                    c -> (c.getValidFromStamp() == null || c.getValidFromStamp().isBefore(to)) && (
                            c.getValidToStamp() == null || c
                                    .getValidToStamp().isAfter(from))).collect(Collectors.toSet());
            // Any variable without an overlapping configuration fails the whole request with the
            // variable name and the window in the message.
            if (CollectionUtils.isEmpty(configs)) {
                throw new IllegalArgumentException(String
                        .format("The requested variable=%1$s does not have any configuration set between %2$s and %3$s",
                                variableData.getVariableName(),
                                from, to));
            }
            log.debug("Start building query for variable={}", variableData.getVariableName());
            for (VariableConfigData config : configs) {
                queryData.addAll(createResourceQueryProperties(variableData.getVariableName(), startTime, endTime,
                        config));
            }
        }
        return queryData;
    }

    private Set<VariableData> getVariableDataSet(String systemName, Map<String, String> query) {

        Set<VariableData> variableDataSet = new HashSet<>();
        Map<String, Boolean> variableNames = getVariableNames(query);

        for (Map.Entry<String, Boolean> entry : variableNames.entrySet()) {
            String variableName = entry.getKey();
            // Each flag comes from the deserialized variable map, so every name chooses its own
            // lookup mode.
            if (WILDCARD_ENABLED.equals(entry.getValue())) {
                Set<VariableData> variableDataSetForCurrentKey =
                        variableService.findBySystemNameAndVariableNameLike(systemName, variableName);
                // An empty like-lookup result is an error, just like a null exact lookup below.
                if (variableDataSetForCurrentKey.isEmpty()) {
                    throw new IllegalArgumentException(
                            "There is no registered variable in NXCALS with name like " + variableName);
                } else {
                    variableDataSet.addAll(variableDataSetForCurrentKey);
                }
            } else {
                VariableData variableDataForCurrentKey =
                        variableService.findBySystemNameAndVariableName(systemName, variableName);
                if (variableDataForCurrentKey == null) {
                    throw new IllegalArgumentException(
                            "There is no registered variable in NXCALS with name " + variableName);
                } else {
                    variableDataSet.add(variableDataForCurrentKey);
                }
            }
        }
        return variableDataSet;
    }

    private Map<String, Boolean> getVariableNames(Map<String, String> query) {
        return QueryBuilderMapper.deserializeOrThrow(query.get(Constants.VARIABLE_KEY), Constants.VARIABLE_TYPE);
    }

    private Set<ResourceQueryData> createResourceQueryProperties(String variableName, long startTime, long endTime,
                                                                 VariableConfigData conf) {

        log.debug("Add query data for variableConfig={}", conf);
        // Resources are fetched over the full request window; only the descriptor's time range is
        // narrowed below.
        Set<EntityResourcesData> entityResourceData =
                entitiesResourcesService.findByEntityIdAndTimeWindow(conf.getEntityId(), startTime, endTime);
        // With no resources for the entity, a placeholder with no resource and no variable name is
        // returned, carrying long-typed extraction entity-id and timestamp columns.
        if (CollectionUtils.isEmpty(entityResourceData)) {
            return getVariableEmptyQueryData(startTime, endTime);
        }
        Instant from = TimeUtils.getInstantFromNanos(startTime);
        Instant to = TimeUtils.getInstantFromNanos(endTime);
        // The descriptor's range is the request window intersected with this configuration's
        // validity stamps.
        TimeWindow current = TimeWindow.between(from, to).intersect(conf.getValidFromStamp(), conf.getValidToStamp());
        Set<ResourceQueryData> ret = new HashSet<>();
        for (EntityResourcesData entityResource : entityResourceData) {
            ret.add(new ResourceQueryData(Optional.of(entityResource), current.getStartTime(), current.getEndTime(),
                    getVariableFields(conf, entityResource.getSystemData(), entityResource.getSchemaData()),
                    Optional.of(variableName)));
        }
        return ret;
    }

    private Set<ResourceQueryData> getVariableEmptyQueryData(long startTime, long endTime) {
        Set<DataAccessField> fields = new HashSet<>();
        fields.add(new DataAccessFieldBuilder(SystemFields.NXC_EXTR_ENTITY_ID.getValue())
                .dataType(DataTypes.LongType)
                .build());
        fields.add(new DataAccessFieldBuilder(SystemFields.NXC_EXTR_TIMESTAMP.getValue())
                .dataType(DataTypes.LongType).build());
        return Collections.singleton(new ResourceQueryData(Optional.empty(),
                TimeUtils.getInstantFromNanos(startTime), TimeUtils.getInstantFromNanos(endTime), fields,
                Optional.empty()));
    }

    private Set<DataAccessField> getVariableFields(VariableConfigData variableConfig, SystemData system,
                                                   SchemaData schema) {
        // Copies the system fields with the timestamp aliased to the extraction name, then adds
        // the variable-name column.
        Set<DataAccessField> fields = new HashSet<>(getSystemFields(system, true));
        // ADD VariableName Field
        fields.add(getVariableNameField());
        // A configuration naming a field reads only that field, aliased as the extraction value
        // column; otherwise every non-system schema field is read, unaliased.
        if (variableConfig.getFieldName() != null) {
            fields.add(new DataAccessFieldBuilder(variableConfig.getFieldName())
                    .alias(SystemFields.NXC_EXTR_VALUE.getValue())
                    .build());
        } else {
            fields.addAll(getAllFieldsFromEntitySchemas(schema, Collections.emptyMap(), Collections.emptyList()));
        }
        log.debug("Get set of Fields = {}", fields);
        return fields;
    }

    private DataAccessField getVariableNameField() {
        // A union schema of string and null, so the variable-name column is nullable.
        Schema stringSchema = new Schema.Parser().parse("[\"string\",\"null\"]");

        return new DataAccessFieldBuilder(SystemFields.NXC_EXTR_VARIABLE_NAME.getValue())
                .dataType(DataTypes.StringType)
                .fieldSchema(stringSchema)
                .alias(SystemFields.NXC_EXTR_VARIABLE_NAME.getValue())
                .build();
    }

    private long getTimeFieldFromQueryMap(String key, Map<String, String> query) {
        return Long.parseLong(query.get(key));
    }

    /**
     * The entity-id field always carries the extraction alias; only the timestamp's alias depends
     * on withAlias.
     */
    private Set<DataAccessField> getSystemFields(SystemData system, boolean withAlias) {
        Set<DataAccessField> systemFields = new HashSet<>();
        // Add Entity ID Field
        systemFields.add(new DataAccessFieldBuilder(SystemFields.NXC_ENTITY_ID.getValue())
                .dataType(DataTypes.LongType)
                .alias(SystemFields.NXC_EXTR_ENTITY_ID.getValue())
                .build());
        //Add Timestamp field
        systemFields.add(getTimestampFieldFor(system, withAlias));

        log.debug("Using systemFields={}", systemFields);
        return systemFields;
    }

    private DataAccessField getTimestampFieldFor(SystemData system, boolean withAlias) {
        // Both the timestamp name and its Spark data type come from the system's time key
        // definitions.
        String fieldName = ServiceUtils.getTimestampFieldName(system.getTimeKeyDefinitions());
        log.debug("Get timestamp field for system={}, field={}", system.getName(), fieldName);
        // Only the variable path passes true, so only its timestamp is renamed to the extraction
        // timestamp column.
        if (withAlias) {
            return new DataAccessFieldBuilder(fieldName)
                    .dataType(
                            SparkTypeUtils.getDataTypeFor(
                                    ServiceUtils.getTimestampFieldSchema(system.getTimeKeyDefinitions())))
                    .alias(SystemFields.NXC_EXTR_TIMESTAMP.getValue())
                    .build();
        }
        return new DataAccessFieldBuilder(fieldName)
                .dataType(
                        SparkTypeUtils.getDataTypeFor(
                                ServiceUtils.getTimestampFieldSchema(system.getTimeKeyDefinitions())))
                .build();
    }
}
